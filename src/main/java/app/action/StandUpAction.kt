/*
 * Puts the actor back in its standing pose (after sitting on the bench) before the scene goes on.
 */
package app.action

import arena.command.ScriptCommand

class StandUpAction : ScriptCommand() {
    override val name: String
        get() = "standUp"

    override fun start() {
        super.start()
        spine.setStand()
        finish()
    }
}
