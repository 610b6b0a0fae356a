/*
 * Sets or clears the lowest bit of the running script's action mask (the bit a scene reads to skip
 * its opening, such as the whistle).
 */
package app.action

import arena.command.ScriptCommand

class SetFlagAction(private val value: Boolean) : ScriptCommand() {
    override val name: String
        get() = "setFlag($value)"

    override fun start() {
        super.start()
        arenaActor.actionMask = if (value) arenaActor.actionMask or 1 else arenaActor.actionMask and 1.inv()
        finish()
    }
}
