/*
 * Stand-in for the engine library's timer queue: runs scheduled DelayedTasks on the creating
 * thread after their delays; cancel() drops a pending task and tells it so.
 */
package timer

import rs.core.thread.ThreadController

class TimerQueue {
    private val thread = ThreadController.current()
    private val pending = HashMap<DelayedTask, Runnable>()

    fun schedule(task: DelayedTask) {
        val action = Runnable {
            pending.remove(task)
            task.run(false)
        }
        pending[task] = action
        thread.postDelayed(task.delayMs, action)
    }

    fun cancel(task: DelayedTask) {
        val action = pending.remove(task) ?: return
        thread.removeCallbacks(action)
        task.run(true)
    }
}
