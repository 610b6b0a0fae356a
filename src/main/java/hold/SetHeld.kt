/*
 * A step of a scene script that says whether the script's actor keeps hold of the actors attached
 * to its "container" slot (as grandpa holds the dog by the stick): once it is not held, every such
 * actor is let go. The step ends at once.
 */
package hold

import arena.command.ScriptCommand

class SetHeld(private val held: Boolean) : ScriptCommand() {
    override val name: String
        get() = "set_held"

    override fun start() {
        if (!held) {
            val actor = spine
            actor.attachments.values.filter { it.slot == "container" }.mapNotNull { it.actor }
                .forEach { actor.detachActor(it) }
        }
        finish()
    }
}
