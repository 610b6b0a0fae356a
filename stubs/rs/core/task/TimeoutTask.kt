/*
 * Stand-in for the engine library's timeout task: runs another task and finishes as it does, unless
 * timeoutMs passes first (0 = no limit); then isTimedOut is true and this task fails with a
 * "timeout" error while the other task goes on.
 */
package rs.core.task

import rs.core.RsError

class TimeoutTask(private val timeoutMs: Long, private val task: BackgroundTask) : BackgroundTask() {
    var isTimedOut = false
        private set

    private val timeout = Runnable {
        if (isFinished) return@Runnable
        isTimedOut = true
        errorFinish(RsError("timeout", "no result after $timeoutMs ms"))
    }

    override fun doStart() {
        if (task.isFinished) {
            finishAs()
            return
        }
        if (timeoutMs > 0) thread.postDelayed(timeoutMs, timeout)
        task.onFinishSignal.once {
            thread.removeCallbacks(timeout)
            finishAs()
        }
        if (!task.isStarted) task.start()
    }

    private fun finishAs() {
        val error = task.error
        if (error != null) errorFinish(error) else done()
    }
}
