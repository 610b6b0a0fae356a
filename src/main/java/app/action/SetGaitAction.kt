/*
 * Switches the actor to the named gait ("walk", "run", ...) for the walks that follow.
 */
package app.action

import arena.command.ScriptCommand

class SetGaitAction(private val gait: String) : ScriptCommand() {
    override val name: String
        get() = "gait($gait)"

    override fun start() {
        super.start()
        spine.gaitName = gait
        finish()
    }
}
