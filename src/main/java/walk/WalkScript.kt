/*
 * Walks a human with the clip set she has been given (AbstractHuman.getWalkAnimation): its base
 * clip plays on track 0 and she moves along her facing at the set's pace (world units a second,
 * ten per step of pace); the set's listeners hear each walk track as it starts. One cycle of the
 * clip ends the script, unless it loops, when it walks on until it is ended or has left the view
 * ahead. Without a clip set
 * she takes one stroll to a spot nearby.
 */
package walk

import actions.WalkAction
import animation.SpineAnimation
import arena.command.PlayAnimationCommand
import arena.script.ScriptArenaActor
import core.xMirrored
import geom.Vector2
import village.human.AbstractHuman

class WalkScript : ScriptArenaActor("walk") {
    private var loop = false
    private var runs = 0

    fun setLoop(value: Boolean) {
        loop = value
    }

    override fun onStart() {
        super.onStart()
        if (!running) return
        val anim = (arenaActor as? AbstractHuman)?.getWalkAnimation()
        if (anim == null) {
            addCommand(WalkAction().apply { setRandomTarget(true) })
            return
        }
        addCommand(WalkCycle(anim))
    }

    override fun think() {
        val anim = (arenaActor as? AbstractHuman)?.getWalkAnimation()
        if (loop && anim != null && !arenaActor.isOutOfBounds()) addCommand(WalkCycle(anim)) else super.think()
    }

    private inner class WalkCycle(private val anim: SpineAnimation) : PlayAnimationCommand(anim.baseAnim) {
        init {
            onStart = { entry -> anim.walkStarted(this, entry, runs++) }
        }

        override fun update(dt: Float) {
            val sign = spine.direction.xMirrored()
            arenaActor.controller.move(Vector2(sign, 0f), anim.speed * SPEED_UNIT, dt)
            super.update(dt)
        }

        override fun onFinish() {
            super.onFinish()
            anim.walkFinished()
        }
    }

    companion object {
        private const val SPEED_UNIT = 10f
    }
}
