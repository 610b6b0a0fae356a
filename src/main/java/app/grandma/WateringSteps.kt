/*
 * The stretches of grandma's garden watering. A WaterStep is a target whose script has her walk
 * along the beds with the can for its duration (seconds): ahead at speed 1, back the way she came
 * at speed -1.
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

        override val script: Script
            get() = StepScript(duration, speed)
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
            spine.isMoving = true
        }

        override fun update(dt: Float) {
            elapsed += dt
            if (elapsed >= seconds) {
                finish()
                return
            }
            val sign = spine.direction.xMirrored() * if (speed < 0f) -1f else 1f
            arenaActor.controller.move(Vector2(sign, 0f), WalkAction.SPEED * abs(speed), dt)
        }

        override fun onFinish() {
            spine.isMoving = false
        }
    }
}
