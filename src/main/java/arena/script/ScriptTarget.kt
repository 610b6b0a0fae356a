/*
 * A goal for an arena actor: bound to the actor, it offers the script that takes the actor there
 * (none by default), and tells whether it is available now.
 */
package arena.script

import app.script.Script

open class ScriptTarget {
    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    var actor: ArenaActor? = null
        private set

    open val script: Script?
        get() = null

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }

    open fun isAvailable(): Boolean = true
}
