/*
 * Stand-in for the engine's start-up mark: records that the stage has started.
 */
package a9

object Startup {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
