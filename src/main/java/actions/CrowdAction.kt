/*
 * The actor holds its place among the others until the clip it plays on its base track has
 * ended (at once when it loops or holds a stand frame), so that the group settles before the next step.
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
        // A looped clip or a held stand frame has no end to wait for: the group has settled.
        if (spine.getTrack(0)?.loop == true || spine.isStanding) finish() else waitForTrackEnd(0, delta)
    }
}
