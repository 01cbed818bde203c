/*
 * Tests the module through Example's helpers. It covers the launcher's button and its failure
 * toast without root, the percent icon that SystemUI's slider state receives, clamping, packages
 * outside SystemUI, logged setup errors, registration and night-mode colours. Icons are compared
 * by rendering both and calling sameAs, so a pass means the two bitmaps are equal pixel for pixel.
 */
package io.github.norlero

import android.graphics.Bitmap
import android.view.Gravity
import android.widget.LinearLayout
import de.robv.android.xposed.IXposedHookLoadPackage
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VolumePercentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The icon of SystemUI's slider state for [value] in [range], once the module is loaded. */
    private fun systemUiIcon(value: Float, range: ClosedFloatingPointRange<Float>) =
        render(iconDrawable(newState(loadModule(app, "com.android.systemui"), value, range)))

    private fun percentIcon(percent: Int) = render(PercentDrawable(percent))

    /** Looked up by name, so that a wrong id in R shows. */
    private fun string(name: String) = app.getString(app.resources.getIdentifier(name, "string", app.packageName))

    /**
     * Checks every pixel for an exact colour match and stops at the first one found.
     */
    private fun Bitmap.hasPixel(color: Int) = (0 until width).any { x -> (0 until height).any { getPixel(x, it) == color } }

    @Test
    fun launcherScreenShowsCenteredReloadButton() {
        val button = reloadButton(launch())
        assertEquals(string("reload_systemui"), button.text.toString())
        assertEquals(Gravity.CENTER, (button.parent as LinearLayout).gravity)
    }

    @Test
    fun reloadWithoutRootShowsFailureToast() {
        assertEquals(string("reload_failed"), clickReload(launch()))
    }

    @Test
    fun moduleShowsPercentAsSliderIconInSystemUi() {
        // 7 within 0..15 is 46.67 percent, and the expected icon shows 47, so the value is rounded
        // to the nearest percent; the next line shows that 46 and 47 render differently, so
        // truncation would fail here.
        assertTrue(systemUiIcon(7f, 0f..15f).sameAs(percentIcon(47)))
        assertFalse(percentIcon(47).sameAs(percentIcon(46)))
    }

    @Test
    fun percentClampsToRangeAndEmptyOrInvertedRangeShowsZero() {
        // 20 lies above 15 and clamps to 100, and -3 clamps to 0. The empty range 5..5 and the
        // inverted range 10..0 both give 0 rather than dividing by a zero or negative width.
        assertTrue(systemUiIcon(20f, 0f..15f).sameAs(percentIcon(100)))
        assertTrue(systemUiIcon(-3f, 0f..15f).sameAs(percentIcon(0)))
        assertTrue(systemUiIcon(5f, 5f..5f).sameAs(percentIcon(0)))
        assertTrue(systemUiIcon(5f, 10f..0f).sameAs(percentIcon(0)))
    }

    @Test
    fun otherPackagesKeepTheirIcon() {
        // The loader here is separate from SystemUI's, so whatever the module does for this
        // package, its icon stays what newState passed in.
        assertFalse(iconDrawable(newState(loadModule(app, "com.example.other"), 7f, 0f..15f)) is PercentDrawable)
    }

    @Test
    fun systemUiWithoutTheClassesLogsSetupFailed() {
        // Output is captured because the stub's XposedBridge.log prints to System.out.
        val (out, log) = System.out to ByteArrayOutputStream()
        System.setOut(PrintStream(log))
        // The platform class loader has none of the SystemUI classes, so the module's class
        // lookups fail and it logs the error.
        loadModule(app, "com.android.systemui", ClassLoader.getPlatformClassLoader())
        System.setOut(out)
        assertTrue(log.toString().contains("[VolumePercent] setup failed"))
    }

    @Test
    fun moduleIsRegisteredForSystemUi() {
        assertTrue(IXposedHookLoadPackage::class.java.isAssignableFrom(entryClass(app)))
        assertTrue("com.android.systemui" in scope(app))
    }

    @Test
    fun nightModePicksTheOtherAccentColor() {
        val day = app.getColor(android.R.color.system_accent1_0)
        val night = app.getColor(android.R.color.system_accent1_800)
        assertTrue(percentIcon(88).hasPixel(day) && !percentIcon(88).hasPixel(night))
        // Adds night to the current qualifiers, so drawables made after this point resolve the
        // night colour.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(percentIcon(88).hasPixel(night) && !percentIcon(88).hasPixel(day))
    }
}
