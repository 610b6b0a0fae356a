/*
 * The platform's threads for tasks: getThread is a background thread with its own looper, where
 * worker tasks run blocking calls (network) in order.
 */
package platform

import android.os.Handler
import android.os.HandlerThread
import rs.core.thread.ThreadController

object Counts {
    private val worker: ThreadController by lazy {
        val thread = HandlerThread("platform-worker").apply { isDaemon = true; start() }
        ThreadController(Handler(thread.looper))
    }

    fun getThread(): ThreadController = worker
}
