/*
 * Stand-in for the engine library's worker task: doRun() runs on a worker thread (the given
 * controller's thread, or a pooled background thread); the task finishes on its own thread when
 * doRun returns (done, unless doRun already ended it) or throws (errorFinish with the exception).
 */
package rs.core.task

import rs.core.RsError
import rs.core.thread.ThreadController
import java.util.concurrent.Executors

abstract class WorkerTask(private val worker: ThreadController? = null) : BackgroundTask() {
    /** What doRun produced; subclasses override it with their own type. */
    open val result: Any?
        get() = null

    protected abstract fun doRun()

    override fun doStart() {
        val run = Runnable {
            try {
                doRun()
                if (!isFinished) done()
            } catch (e: Exception) {
                errorFinish(RsError("error", e.toString()))
            }
        }
        if (worker != null) worker.post { run.run() } else POOL.execute(run)
    }

    private companion object {
        val POOL = Executors.newCachedThreadPool { r -> Thread(r, "worker-task").apply { isDaemon = true } }
    }
}
