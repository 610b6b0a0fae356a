/*
 * Puts an item in a slot of the actor's skeleton: the slot shows the named attachment ("" empties
 * it).
 */
package app.action

import arena.command.ScriptCommand

class MouthItemAction(private val slot: String, private val attachment: String) : ScriptCommand() {
    override val name: String
        get() = "mouthItem($slot, $attachment)"

    override fun start() {
        super.start()
        spine.spineObject.setAttachment(slot, attachment)
        finish()
    }
}
