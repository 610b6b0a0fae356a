/*
 * Runs an action again and again on the main thread while enabled, waiting longer each time:
 * 5 s before the first run, doubling with every run up to 5 minutes. counter is the number of
 * runs so far; disabling (the action may do so itself) cancels the pending run but keeps the
 * count, so the wait keeps growing.
 */
package support

import android.os.Handler
import android.os.Looper

class AutoRepeater(private val action: () -> Unit) {
    var counter = 0
        private set
    private var isEnabled = false
    private val handler = Handler(Looper.getMainLooper())
    private val run: Runnable = object : Runnable {
        override fun run() {
            counter++
            action()
            if (isEnabled) handler.postDelayed(this, delayMs())
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (enabled == isEnabled) return
        isEnabled = enabled
        if (enabled) {
            handler.postDelayed(run, delayMs())
        } else {
            handler.removeCallbacks(run)
        }
    }

    private fun delayMs(): Long = (FIRST_DELAY_MS shl counter.coerceAtMost(10)).coerceAtMost(MAX_DELAY_MS)

    companion object {
        const val FIRST_DELAY_MS = 5000L
        const val MAX_DELAY_MS = 300_000L
    }
}
