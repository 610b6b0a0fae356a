/*
 * A human's walk as a script: to a point on the ground (world x, z) when given one; else, when
 * set off-scene, straight on the way the human faces until it has left the view; else it starts
 * the walk gait and the human comes out of the house, for the steps queued after it.
 */
package walk

import app.action.MoveToAction
import arena.command.ScriptCommand
import arena.script.ScriptArenaActor
import geom.Vector2
import grandpa.GrandpaBase.GoOutsideCommand

class WalkCommand(private val destination: Vector2? = null) : ScriptArenaActor("walk") {
    private var offScene = false

    fun setOffScene(value: Boolean) {
        offScene = value
    }

    override fun onStart() {
        super.onStart()
        // A walk to a point or off the scene keeps the gait the scene has set (a ride, a run).
        when {
            destination != null -> addCommand(MoveToAction(destination))
            offScene -> addCommand(OffScene())
            else -> {
                // Bare, it walks the human out of the house (readied at its door) in the walk gait.
                arenaActor.gaitName = "walk"
                addCommand(GoOutsideCommand())
            }
        }
    }

    /** Walks the way the actor faces until it has left the view. */
    private class OffScene : ScriptCommand() {
        override val name: String
            get() = "walk_off_scene"

        override fun start() {
            super.start()
            spine.isMoving = true
            spine.playMoveAnimation()
        }

        override fun update(delta: Float) {
            val way = Vector2(spine.directionSign, 0f)
            if (spine.isLeavingScreen(way) || isNextRequested) {
                finish()
                return
            }
            arenaActor.controller.move(way, SPEED, delta)
        }

        override fun onFinish() {
            spine.isMoving = false
        }
    }

    companion object {
        private const val SPEED = 60f
    }
}
