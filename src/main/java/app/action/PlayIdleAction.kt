/*
 * The actor takes the named gait and stands in its idle clip.
 */
package app.action

import arena.command.ScriptCommand

class PlayIdleAction(private val gait: String) : ScriptCommand() {
    override val name: String
        get() = "playIdle($gait)"

    override fun start() {
        super.start()
        spine.gaitName = gait
        spine.setStand()
        finish()
    }
}
