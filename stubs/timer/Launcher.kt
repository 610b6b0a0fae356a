/*
 * Stand-in for the engine library's timer: once started it dispatches onTick on its creating thread
 * every delayMs, repeatCount times (0 = until stopped).
 */
package timer

import rs.core.event.Signal
import rs.core.thread.ThreadController

class Launcher @JvmOverloads constructor(private val delayMs: Long, private val repeatCount: Int = 0) {
    val onTick = Signal<Launcher>()
    var isRunning = false
        private set
    private var ticks = 0
    private val thread = ThreadController.current()
    private val tick = Runnable {
        if (!isRunning) return@Runnable
        ticks++
        if (repeatCount != 0 && ticks >= repeatCount) isRunning = false else schedule()
        onTick.dispatch(this)
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        ticks = 0
        schedule()
    }

    fun stop() {
        isRunning = false
        thread.removeCallbacks(tick)
    }

    private fun schedule() {
        thread.postDelayed(delayMs, tick)
    }
}
