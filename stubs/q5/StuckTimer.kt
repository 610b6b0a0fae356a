/*
 * Stand-in for the engine's stuck timer: once started (or scheduled), it fires timeoutEvent after
 * timeoutMs on the main thread, up to repeatCount times, unless stopped first.
 */
package q5

import android.os.Handler
import android.os.Looper
import rs.core.event.Signal

class StuckTimer(private val timeoutMs: Long, private val repeatCount: Int) {
    val timeoutEvent = Signal<StuckTimer>()
    private val handler = Handler(Looper.getMainLooper())
    private var fired = 0
    private val tick = Runnable {
        isRunning = false
        fired++
        timeoutEvent.dispatch(this)
        if (fired < repeatCount) start()
    }

    var isRunning = false
        private set

    fun start() {
        if (isRunning) return
        isRunning = true
        handler.postDelayed(tick, timeoutMs)
    }

    fun schedule() = start()

    fun stop() {
        isRunning = false
        handler.removeCallbacks(tick)
    }
}
