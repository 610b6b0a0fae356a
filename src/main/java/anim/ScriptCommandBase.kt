/*
 * A clip command whose caller hears the clip's end (setOnTrackComplete, with the track entry)
 * and its user events (setOnSpineEvent, with the event name).
 */
package anim

import arena.command.PlayAnimationCommand
import rs.lib.mp.spine.SpineTrackEntry

abstract class ScriptCommandBase(animName: String) : PlayAnimationCommand(animName) {
    protected var trackCompleteListener: ((SpineTrackEntry) -> Unit)? = null
    protected var spineEventListener: ((String) -> Unit)? = null

    fun setOnTrackComplete(listener: (SpineTrackEntry) -> Unit) {
        trackCompleteListener = listener
    }

    fun setOnSpineEvent(listener: (String) -> Unit) {
        spineEventListener = listener
    }
}
