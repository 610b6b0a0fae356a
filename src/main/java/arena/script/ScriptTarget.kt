/*
 * A goal for an arena actor: bound to the actor, it offers the script that takes the actor there,
 * and tells whether it is available now. A target made for a navigation node walks the actor to
 * that node; a plain target offers no script.
 */
package arena.script

import actions.WalkAction
import app.script.Script

open class ScriptTarget() {
    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    /** The navigation node to walk to, or -1. */
    private var node = -1

    constructor(node: Int) : this() {
        this.node = node
    }

    var actor: ArenaActor? = null
        private set

    open val script: Script?
        get() = if (node < 0) null else WalkToNode(node)

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }

    open fun isAvailable(): Boolean = true

    private class WalkToNode(private val node: Int) : ScriptArenaActor("walk_to_$node") {
        override fun onStart() {
            super.onStart()
            addCommand(WalkAction(node))
        }
    }
}
