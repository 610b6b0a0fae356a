/*
 * The swing hanging in the village tree, as the scenes on it hold it: the actors sitting on it
 * (each attached at a slot and bone of the swing, with an offset) and the clip the swing plays.
 */
package swing

import app.spine.SpineActor
import geom.Vector2

class SwingHandle {
    private class Seat(val slot: String, val bone: String, val offset: Vector2)

    private val seats = LinkedHashMap<SpineActor, Seat>()

    var animation = "idle"
        private set
    var timeScale = 1f
        private set

    fun hasAttachedActor(actor: SpineActor): Boolean = seats.containsKey(actor)

    fun attachActor(actor: SpineActor, slot: String, bone: String, x: Float = 0f, y: Float = 0f) {
        seats[actor] = Seat(slot, bone, Vector2(x, y))
    }

    fun detachActor(actor: SpineActor) {
        seats.remove(actor)
    }

    fun setAnimation(name: String, timeScale: Float = 1f) {
        animation = name
        this.timeScale = timeScale
    }
}
