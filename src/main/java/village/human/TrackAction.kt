/*
 * A step of a human's scene that turns the human to face a direction (1 left, 2 right; none
 * given: the other way) before the scene goes on. The flip clip of the clip on track 0 plays, and
 * at its end the human faces the new way; without such a clip the human turns on the spot.
 * Facing that way already, the step ends at once.
 */
package village.human

import arena.command.ScriptCommand
import geom.Direction

class TrackAction(private val direction: Int = 0) : ScriptCommand() {
    override val name: String
        get() = "track($direction)"

    override fun start() {
        super.start()
        val target = if (direction == 0) Direction.flip(spine.direction) else direction
        if (spine.direction == target) {
            finish()
            return
        }
        val script = arenaActor as? BackgroundTask
        val current = spine.getTrackName(0)
        val flip = script?.getFlipAnimation(current, true)
        if (script == null || flip == null || !spine.spineObject.getState().hasAnimation(flip)) {
            spine.direction = target
            spine.setStand()
            finish()
            return
        }
        script.playFlip(flip, current, true) { finish() }
    }
}
