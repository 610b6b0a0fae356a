/*
 * Stand-in for the engine's entry points: the main thread's controller and the clock in
 * milliseconds.
 */
package engine

import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager

object Engine {
    fun mainThread(): ThreadController = ThreadManager.getMainThread()

    fun findMainThread(): ThreadController? = ThreadManager.findMainThread()

    fun time(): Long = System.currentTimeMillis()
}
