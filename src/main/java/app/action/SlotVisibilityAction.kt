/*
 * Shows or hides the actor's mouth slot, the one MouthItemAction fills.
 */
package app.action

import arena.command.ScriptCommand

class SlotVisibilityAction(private val visible: Boolean) : ScriptCommand() {
    override val name: String
        get() = "slotVisible($visible)"

    override fun start() {
        super.start()
        spine.spineObject.setSlotAlpha("mouth", if (visible) 1f else 0f)
        finish()
    }
}
