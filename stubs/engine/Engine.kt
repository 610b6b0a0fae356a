/*
 * Stand-in for the engine's entry points: the main thread's controller and the clock in
 * milliseconds (frame time).
 */
package engine

import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager

object Engine {
    fun mainThread(): ThreadController = ThreadManager.getMainThread()

    fun findMainThread(): ThreadController? = ThreadManager.findMainThread()

    /** The time (ms) the frames have advanced: the arenas' ticks move it on. */
    private var frameTime = 0L

    fun time(): Long = frameTime

    fun advance(delta: Long) {
        frameTime += delta
    }
}
