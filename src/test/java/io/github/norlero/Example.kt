package io.github.norlero

import android.app.Activity
import android.os.Looper
import android.widget.Button
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun reloadButton(activity: Activity) = activity.window.decorView.touchables.single() as Button

/** Clicks Reload SystemUI, waits for its su thread, and returns the toast that shows, if any. */
fun clickReload(activity: Activity): String? {
    val before = Thread.getAllStackTraces().keys
    reloadButton(activity).performClick()
    (Thread.getAllStackTraces().keys - before).forEach { it.join() }
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowToast.getTextOfLatestToast()?.toString()
}
