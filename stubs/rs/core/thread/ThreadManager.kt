/*
 * Stand-in for the engine library's thread registry: binds controllers to threads and keeps the
 * main thread's controller.
 */
package rs.core.thread

object ThreadManager {
    private var main: ThreadController? = null

    fun attachThread(controller: ThreadController, thread: Thread) {
        controller.thread = thread
    }

    fun setMainController(controller: ThreadController) {
        main = controller
    }

    fun getMainThread(): ThreadController = checkNotNull(main) { "no main thread controller" }

    internal fun findMainThread(): ThreadController? = main
}
