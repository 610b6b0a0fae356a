/*
 * A goal for an arena actor: bound to the actor, it offers the script that takes the actor there
 * (none by default).
 */
package arena.script

import app.script.Script

open class ScriptTarget {
    var actor: ArenaActor? = null
        private set

    open val script: Script?
        get() = null

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }
}
