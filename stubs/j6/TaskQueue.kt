/*
 * Stand-in for the engine's stage task queue: runs the tasks given to it one after another, in
 * the order given.
 */
package j6

import rs.core.task.BackgroundTask

class TaskQueue {
    private val tasks = ArrayDeque<BackgroundTask>()

    val size: Int
        get() = tasks.size

    fun add(task: BackgroundTask) {
        tasks.addLast(task)
        if (tasks.size == 1) runNext()
    }

    /** A render-side step, queued like any other task. */
    fun stage(task: BackgroundTask) = add(task)

    private fun runNext() {
        val task = tasks.firstOrNull() ?: return
        task.onFinishSignal.once {
            tasks.removeFirst()
            runNext()
        }
        if (!task.isStarted) task.start()
    }
}
