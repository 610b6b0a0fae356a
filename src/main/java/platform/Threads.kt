/*
 * The app's threads as the window reaches them: the main thread's controller.
 */
package platform

import engine.Engine
import rs.core.thread.ThreadController

object Threads {
    fun main(): ThreadController = Engine.mainThread()
}
