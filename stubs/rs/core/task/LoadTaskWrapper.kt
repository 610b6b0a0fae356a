/*
 * Stand-in for the engine library's task wrapper: runs (or joins) another task and finishes as it
 * does, with its error.
 */
package rs.core.task

class LoadTaskWrapper(private val task: BackgroundTask) : BackgroundTask() {
    override fun doStart() {
        if (task.isFinished) {
            finishAs()
            return
        }
        task.onFinishSignal.once { finishAs() }
        if (!task.isStarted) task.start()
    }

    private fun finishAs() {
        val error = task.error
        if (error != null) errorFinish(error) else done()
    }
}
