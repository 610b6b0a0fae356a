/*
 * A goal for an arena actor: bound to the actor, it makes the script that takes the actor there
 * (none by default; createScript, createBehavior, createGoAction, createCueScript and
 * createActivity are one factory hook under the names its subclasses use), and tells whether it
 * is available now.
 */
package arena.script

import app.script.Script

open class ScriptTarget {
    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    var actor: ArenaActor? = null
        private set

    open fun createScript(): Script? = createBehavior()

    open fun createBehavior(): Script? = createGoAction()

    protected open fun createGoAction(): Script? = createCueScript()

    open fun createCueScript(): Script? = createActivity()

    open fun createActivity(): Script? = null

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }

    open fun isAvailable(): Boolean = true
}
