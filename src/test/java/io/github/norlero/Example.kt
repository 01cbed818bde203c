/*
 * Runs the module end to end under Robolectric and writes what SystemUI would draw to PNG files.
 * It launches MainActivity, clicks its reload button and prints the toast. It then loads the
 * module once per scoped package, plus one package outside the scope, each into its own
 * ProcessClassLoader. For every entry of the levels property it builds a slider state with the
 * SystemUI loader and renders the icon that the hooks leave behind.
 */
package io.github.norlero

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.widget.Button
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedHelpers.callMethod
import de.robv.android.xposed.XposedHelpers.newInstance
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The start: plays Android, the Xposed framework and SystemUI, as the README tells. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class Example {
    @Test
    fun run() {
        val activity = launch()
        println("Reload SystemUI clicked; toast: ${clickReload(activity) ?: "none"}")
        // Each package gets a fresh loader with its own copies of the SystemUI classes, and the
        // stub keys hooks by Class, so hooks registered for one package never fire for another.
        val loaders = (scope(activity) + "com.example.other").associateWith { loadModule(activity, it) }
        // Entries are comma-separated and written value:start..end; the default 7:0..15 splits on
        // ":" and ".." into 7, 0 and 15.
        for ((i, level) in System.getProperty("levels", "7:0..15").split(',').withIndex()) {
            val (value, start, end) = level.split(":", "..").map { it.trim().toFloat() }
            // getValue throws NoSuchElementException unless the manifest scope lists
            // com.android.systemui.
            val icon = iconDrawable(newState(loaders.getValue("com.android.systemui"), value, start..end))
            // File names count from 1, so the first level goes to target/level-1.png.
            val file = File("target/level-${i + 1}.png")
            file.outputStream().use { render(icon).compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("level $value in $start..$end: ${icon.javaClass.simpleName} -> $file")
        }
    }
}

/** One app process's own copy of SystemUI's classes, as each process on a device has. */
class ProcessClassLoader : ClassLoader(Example::class.java.classLoader) {
    /**
     * SystemUI classes are defined again from the parent's bytes rather than delegated, which
     * gives this loader distinct Class objects. findLoadedClass comes first because defining the
     * same name twice in one loader throws LinkageError. The !! throws when the class file is not
     * on the parent's path.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (!name.startsWith("com.android.systemui.")) super.loadClass(name, resolve)
        else findLoadedClass(name) ?: parent.getResourceAsStream(name.replace('.', '/') + ".class")!!
            .readBytes().let { defineClass(name, it, 0, it.size) }
}

fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * single() throws unless the window has exactly one touchable view.
 */
fun reloadButton(activity: Activity) = activity.window.decorView.touchables.single() as Button

/** Clicks Reload SystemUI, waits for its su thread, and returns the toast that shows, if any. */
fun clickReload(activity: Activity): String? {
    // The threads alive before the click are recorded so that only threads the click started are
    // joined.
    val before = Thread.getAllStackTraces().keys
    reloadButton(activity).performClick()
    (Thread.getAllStackTraces().keys - before).forEach { it.join() }
    // Runs the tasks posted to the main looper, so a toast posted back from the finished thread is
    // shown before it is read.
    shadowOf(Looper.getMainLooper()).idle()
    // Null when no toast was shown.
    return ShadowToast.getTextOfLatestToast()?.toString()
}

/** The module's entry class, named in assets/xposed_init. */
fun entryClass(context: Context): Class<*> =
    Class.forName(context.assets.open("xposed_init").bufferedReader().readLine().trim())

/** The packages of the manifest's xposedscope meta-data. */
fun scope(context: Context): List<String> {
    val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    // The xposedscope meta-data holds the id of a string array resource, so it is read with
    // getInt. A missing key gives 0, and getStringArray then throws Resources.NotFoundException.
    return context.resources.getStringArray(meta.getInt("xposedscope")).toList()
}

/** Loads the module into a new process of [packageName]; returns its class loader. */
fun loadModule(context: Context, packageName: String, loader: ClassLoader = ProcessClassLoader()): ClassLoader {
    // A new module instance is made on every call, loaded through the test's own class loader.
    val module = entryClass(context).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
    // The module receives the process loader, so the classes it looks up and hooks are that
    // loader's copies.
    module.handleLoadPackage(XC_LoadPackage.LoadPackageParam(packageName, loader))
    return loader
}

/** Constructs SystemUI's slider state with a grey icon; the registered hooks run. */
fun newState(loader: ClassLoader, value: Float, range: ClosedFloatingPointRange<Float>): Any {
    // The icon class comes from the same loader, so the state's constructor accepts it.
    val grey = loader.loadClass(VolumePercentHook.ICON_LOADED_CLASS)
        .getConstructor(Drawable::class.java).newInstance(ColorDrawable(Color.GRAY))
    // The state is built through XposedHelpers.newInstance because the stub fires constructor
    // hooks only there; calling the constructor directly would skip them.
    return newInstance(loader.loadClass(VolumePercentHook.STATE_MODEL_CLASS), value, range, grey)
}

/**
 * Reflection is used because these classes come from another loader and cannot be cast to types
 * the test knows.
 */
fun iconDrawable(state: Any) = callMethod(callMethod(state, "getIcon")!!, "getDrawable") as Drawable

fun render(drawable: Drawable): Bitmap {
    // createBitmap throws when either size is not positive, as with a ColorDrawable, whose
    // intrinsic size is -1.
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    // Bounds must be set before drawing, or the drawable draws into an empty rectangle.
    drawable.setBounds(0, 0, bitmap.width, bitmap.height)
    drawable.draw(Canvas(bitmap))
    return bitmap
}
