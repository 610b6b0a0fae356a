/*
 * Stand-in for the engine library's thread controller: posts work to the Handler's thread and
 * tells whether the caller runs on it.
 */
package rs.core.thread

import android.os.Handler

class ThreadController(private val handler: Handler) {
    var thread: Thread = handler.looper.thread

    fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    fun post(action: () -> Unit) {
        handler.post(action)
    }
}
