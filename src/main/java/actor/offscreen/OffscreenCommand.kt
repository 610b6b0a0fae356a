/*
 * Ends a flight that has left the view: the actor is hidden and its script finishes.
 */
package actor.offscreen

import arena.command.ScriptCommand

class OffscreenCommand : ScriptCommand() {
    override val name: String
        get() = "offscreen"

    override fun start() {
        spine.isVisible = false
        finish()
        script.finish()
    }
}
