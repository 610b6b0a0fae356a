/*
 * The executor that background work and task listeners run on, off the main thread.
 */
package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object WorkerExecutors {
    private val executor: Executor by lazy { Executors.newCachedThreadPool() }

    fun executor(): Executor = executor
}
