package io.github.norlero

import android.view.Gravity
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VolumePercentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Looked up by name, so that a wrong id in R shows. */
    private fun string(name: String) = app.getString(app.resources.getIdentifier(name, "string", app.packageName))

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
}
