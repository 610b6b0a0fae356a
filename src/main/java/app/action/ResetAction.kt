/*
 * Closes a shared scene: the actor's tracks are cleared and it stops moving, then the script that
 * runs it ends.
 */
package app.action

import arena.command.ScriptCommand

class ResetAction : ScriptCommand() {
    override val name: String
        get() = "reset"

    override fun start() {
        super.start()
        spine.resetAnimation()
        finish()
        arenaActor.finish()
    }
}
