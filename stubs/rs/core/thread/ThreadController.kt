/*
 * Stand-in for the engine library's thread controller: posts work to the Handler's thread and
 * tells whether the caller runs on it. current() is the controller of the calling thread's looper
 * (the main looper's when the thread has none). queue() holds actions to run on the thread's next
 * turn, in order (clearing it drops them); once disposed, nothing queued runs. The render loop
 * counts frames requested while it is not paused.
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

    private val queued = ArrayList<Runnable>()
    private var disposed = false
    val renderLoop = RenderLoop()

    fun queue(action: Runnable) {
        queued.add(action)
        if (queued.size == 1) post {
            val actions = queued.toList()
            queued.clear()
            if (!disposed) actions.forEach { it.run() }
        }
    }

    fun queue(): MutableList<Runnable> = queued

    fun postLater(action: () -> Unit) = post(action)

    fun isDisposed(): Boolean = disposed

    /** Marks the thread's work as over; the stand-in has no thread of its own to end. */
    fun requestDispose(dispose: Boolean) {
        if (dispose) disposed = true
    }

    class RenderLoop {
        var isPaused = false
            private set
        var frameCount = 0
            private set

        fun requestFrame() {
            if (!isPaused) frameCount++
        }

        fun pause() {
            isPaused = true
        }

        fun resume() {
            isPaused = false
        }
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
