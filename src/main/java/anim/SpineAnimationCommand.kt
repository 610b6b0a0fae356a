/*
 * Plays one clip and hands its track events on: every event goes to sample (event type 5 is a
 * user event, 3 the end of the clip) and user events to the setOnSpineEvent listener; at the end
 * of the clip onEnd runs, which by default tells the setOnTrackComplete listener.
 */
package anim

open class SpineAnimationCommand(animName: String) : ScriptCommandBase(animName) {
    /** Hears every event of the clip: its type and its name. */
    open fun sample(track: Int, name: String) {}

    open fun onEnd() {
        currentEntry?.let { trackCompleteListener?.invoke(it) }
    }

    override fun onEvent(eventType: Int, eventName: String) {
        super.onEvent(eventType, eventName)
        sample(eventType, eventName)
        when (eventType) {
            5 -> spineEventListener?.invoke(eventName)
            3 -> onEnd()
        }
    }
}
