/*
 * The village's timeline of one-at-a-time events (the swing on the tree is one): a scene takes it
 * by becoming its owner and frees it when done; while it is owned no other such event starts. It
 * holds the swing.
 */
package app.timeline

import app.script.Script
import landscape.LandscapePart
import swing.SwingHandle

class Timeline : LandscapePart("timeline") {
    var owner: Script? = null
    val swing = SwingHandle()
    var isInUse = false
        private set

    fun setInUse(value: Boolean) {
        isInUse = value
    }

    /** The event that holds the timeline now, or null when it is free. */
    fun activeEvent(): Script? = owner
}
