/*
 * Stand-in for the engine library's thread controller: posts work to the Handler's thread and
 * tells whether the caller runs on it. current() is the controller of the calling thread's looper
 * (the main looper's when the thread has none).
 */
package rs.core.thread

import android.os.Handler
import android.os.Looper

class ThreadController(private val handler: Handler) {
    var thread: Thread = handler.looper.thread

    fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    fun postDelayed(delayMs: Long, action: Runnable) {
        handler.postDelayed(action, delayMs)
    }

    fun removeCallbacks(action: Runnable) {
        handler.removeCallbacks(action)
    }

    /** Runs the action now when called on this thread, otherwise posts it. */
    fun execute(action: () -> Unit) {
        if (isCurrentThread()) action() else post(action)
    }

    fun checkThread() = check(isCurrentThread()) { "called on ${Thread.currentThread().name}, expected ${thread.name}" }

    fun assertThread() = checkThread()

    companion object {
        @JvmStatic
        fun current(): ThreadController {
            val looper = Looper.myLooper() ?: return ThreadManager.findMainThread() ?: ThreadController(Handler(Looper.getMainLooper()))
            return ThreadManager.findMainThread()?.takeIf { it.thread === looper.thread } ?: ThreadController(Handler(looper))
        }
    }
}
