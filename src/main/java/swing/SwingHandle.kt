/*
 * The tree swing as the scenes that use it see it: the swing's skeleton (an arena actor, given by
 * the arena once it exists), the clip it plays, and the actors sitting on it (attached to a slot
 * and bone of the swing).
 */
package swing

import app.spine.SpineActor

class SwingHandle {
    var actor: SpineActor? = null

    private fun swing(): SpineActor = checkNotNull(actor) { "the swing is not there yet" }

    /** Plays [name] on the swing; "idle" loops. */
    fun setAnimation(name: String, timeScale: Float = 1f) {
        swing().playAnimation(name, loop = name == "idle", timeScale = timeScale)
    }

    fun hasAttachedActor(actor: SpineActor): Boolean = swing().hasAttachedActor(actor)

    fun attachActor(actor: SpineActor, slotName: String, boneName: String, x: Float = 0f, y: Float = 0f) {
        swing().attachActor(actor, slotName, boneName, x, y)
    }

    fun detachActor(actor: SpineActor) {
        swing().detachActor(actor)
    }
}
