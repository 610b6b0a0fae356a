/*
 * Turns the actor: with flip set it turns around to face the other way, then the scene goes on.
 */
package walk

import arena.command.ScriptCommand
import geom.Direction

class RotateCommand : ScriptCommand() {
    private var flip = false

    override val name: String
        get() = "rotate"

    fun setFlip(value: Boolean) {
        flip = value
    }

    override fun start() {
        super.start()
        if (flip) spine.direction = Direction.flip(spine.direction)
        finish()
    }
}
