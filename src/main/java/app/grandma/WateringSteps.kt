/*
 * The stretches of grandma's garden watering. A WaterStep is a target whose script has her walk
 * along the bed beside the house with the can in hand, watering as she goes (her watering walk
 * clip), for its duration (seconds): ahead at speed 1, back the way she came at speed -1 (she
 * turns first). At either end of the bed she turns round (her turn clip) and waters on.
 */
package app.grandma

import actions.WalkAction
import app.script.Script
import arena.command.ScriptCommand
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import core.xMirrored
import geom.Vector2
import kotlin.math.abs

object WateringSteps {
    class WaterStep : ScriptTarget() {
        private var duration = 0
        private var speed = 1f

        fun setDuration(seconds: Int) {
            duration = seconds
        }

        override fun setSpeed(value: Float) {
            speed = value
        }

        override fun createScript(): Script = StepScript(duration, speed)
    }

    private class StepScript(private val seconds: Int, private val speed: Float) : ScriptArenaActor("water_step") {
        override fun onStart() {
            super.onStart()
            addCommand(WaterWalk(seconds, speed))
        }
    }

    private class WaterWalk(private val seconds: Int, private val speed: Float) : ScriptCommand() {
        private var elapsed = 0f

        override val name: String
            get() = "water($seconds, $speed)"

        override fun start() {
            super.start()
            spine.spineObject.setAttachment(CAN_SLOT, CAN_SLOT)
            // Facing no way yet, she faces along the bed.
            if (spine.direction.xMirrored() == 0f) spine.direction = if (spine.worldX < BED_END) 2 else 1
            if (speed < 0f) turn() else spine.startAnimation(0, WALK_CLIP, true)
            spine.isMoving = true
        }

        override fun update(dt: Float) {
            elapsed += dt
            if (elapsed >= seconds) {
                finish()
                return
            }
            if (turning > 0f) {
                turning -= dt
                if (turning <= 0f) spine.startAnimation(0, WALK_CLIP, true)
                return
            }
            val sign = spine.direction.xMirrored()
            // Past an end of the bed, going on out of it: she turns round.
            if (sign < 0f && spine.worldX <= BED_START || sign > 0f && spine.worldX >= BED_END) {
                turn()
                return
            }
            arenaActor.controller.move(Vector2(sign, 0f), WalkAction.SPEED * abs(speed), dt)
        }

        private var turning = 0f

        private fun turn() {
            spine.direction = if (spine.direction == 1) 2 else 1
            turning = spine.startAnimation(0, TURN_CLIP, false).getTrackDuration().coerceAtLeast(0.1f)
        }

        override fun onFinish() {
            spine.isMoving = false
        }
    }

    /** The can's slot on her skeleton (its attachment has the same name). */
    const val CAN_SLOT = "watering_can"
    const val WALK_CLIP = "watering_can/walk"
    const val TURN_CLIP = "watering_can/turn"
    /** The bed beside the house, in world x. */
    private const val BED_START = 420f
    private const val BED_END = 720f
}
