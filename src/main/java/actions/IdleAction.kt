/*
 * The actor stops and turns to its idle (standing) clip for the way it faces.
 */
package actions

import arena.command.ScriptCommand

class IdleAction : ScriptCommand() {
    override val name: String
        get() = "idle"

    override fun start() {
        super.start()
        spine.isMoving = false
        spine.setStand()
        finish()
    }
}
