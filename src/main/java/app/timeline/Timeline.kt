/*
 * The village's timeline of one-at-a-time events (the swing on the tree is one): a scene takes it
 * by making an actor of it the owner and frees it when done; while it is owned no other such event starts.
 * The swing itself is here too, with the actor (a cat) that has taken it on its own.
 */
package app.timeline

import arena.script.ArenaActor
import landscape.LandscapePart
import swing.SwingHandle

class Timeline : LandscapePart("timeline") {
    var owner: ArenaActor? = null
    val swing = SwingHandle()
    var isInUse = false
        private set

    fun setInUse(value: Boolean) {
        isInUse = value
    }

    /** The actor that has taken the swing on its own, or null. */
    var swingOwner: ArenaActor? = null

    /** The owner or actor that holds the timeline now, or null when it is free. */
    fun activeEvent(): Any? = owner ?: swingOwner
}
