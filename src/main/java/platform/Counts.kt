/*
 * The app's threads: the main thread, and one background thread that tasks run on.
 */
package platform

import android.os.Handler
import android.os.HandlerThread
import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager

object Counts {
    private val taskController: ThreadController by lazy {
        val thread = HandlerThread("task").apply { start() }
        ThreadController(Handler(thread.looper))
    }

    fun getMainThread(): ThreadController = ThreadManager.getMainThread()

    val mainThread: ThreadController
        @JvmName("mainThread") get() = getMainThread()

    fun getTaskThread(): ThreadController = taskController
}
