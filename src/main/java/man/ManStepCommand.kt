/*
 * The man stops where he is and turns to face the given direction (1 = left, 2 = right), standing
 * in his idle pose, before the scene goes on.
 */
package man

import arena.command.ScriptCommand

class ManStepCommand(private val direction: Int) : ScriptCommand() {
    override val name: String
        get() = "step($direction)"

    override fun start() {
        super.start()
        spine.isMoving = false
        spine.direction = direction
        spine.setStand()
        finish()
    }
}
