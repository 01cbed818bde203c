/*
 * Shows one centered button that, on tap, uses root on a background thread to kill the SystemUI
 * process so it starts afresh, and shows a toast only when that attempt did not succeed.
 */
package io.github.norlero

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            addView(Button(context).apply {
                setText(R.string.reload_systemui)
                setOnClickListener { reloadSystemUi() }
            })
        })
    }

    // Restarts SystemUI through root; shows a toast if that did not succeed.
    private fun reloadSystemUi() {
        // exec and waitFor block, so they run on a new thread. The toast has to be posted back to
        // the UI thread with runOnUiThread.
        Thread {
            // ok is true only when su exits with status 0. A refused or failed command gives a
            // non-zero status and leads to the toast.
            val ok = try {
                // destroy() closes the pipes, which else stay open until finalization.
                Runtime.getRuntime().exec(arrayOf("su", "-c", "killall com.android.systemui"))
                    .run { try { waitFor() == 0 } finally { destroy() } }
            } catch (t: Throwable) {
                // Any exception counts as failure, for example when exec cannot start su at all.
                false
            }
            if (!ok) runOnUiThread {
                Toast.makeText(this@MainActivity, R.string.reload_failed, Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
}
