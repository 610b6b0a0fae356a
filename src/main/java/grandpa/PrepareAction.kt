/*
 * Readies a human to come out of the house: he stops, and waits hidden at the house door
 * (door 2, facing right) for the clip that brings him out.
 */
package grandpa

import arena.command.ScriptCommand
import village.human.AbstractHuman

class PrepareAction : ScriptCommand() {
    override val name: String
        get() = "prepare"

    override fun start() {
        super.start()
        spine.isMoving = false
        (spine as AbstractHuman).placeAtEntrance()
        finish()
    }
}
