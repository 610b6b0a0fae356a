/*
 * The actor holds its place among the others until the clip it plays on its base track has
 * ended, so that the group settles before the next step.
 */
package actions

import arena.command.ScriptCommand

class CrowdAction : ScriptCommand() {
    override val name: String
        get() = "crowd"

    override fun start() {
        spine.isMoving = false
        super.start()
    }

    override fun update(delta: Float) {
        waitForTrackEnd(0, delta)
    }
}
