/*
 * Clears the actor's clips and stops it, so that its next script starts from its idle pose.
 */
package actions

import arena.command.ScriptCommand

class IdleReset : ScriptCommand() {
    override val name: String
        get() = "idle_reset"

    override fun start() {
        super.start()
        spine.resetAnimation()
        finish()
    }
}
