/*
 * A script that holds its place in the queue: an endless one keeps running until it is asked to
 * move on (requestNext, also its scene's when that winds up) or it is cancelled; otherwise it
 * ends as soon as it runs dry. While it runs, the scene's actor goes on pass after pass across
 * the view (the sled pull: grandpa pulls his partner across): from just out of view behind it,
 * along its facing at walking pace, in the clip it plays, until it has left the view ahead.
 */
package common

import actions.WalkAction
import app.script.Script
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import command.Command
import geom.Direction
import geom.Vector2

class RepeatScript : Script() {
    private var endless = false

    fun setEndless(value: Boolean) {
        endless = value
    }

    override fun think() {
        if (!endless || isNextRequested()) finish()
        else (parent as? ScriptArenaActor)?.let { addCommand(Pass(it.arenaActor)) }
    }

    /** One pass of [actor] across the view; a pass after one that left the view starts behind it again. */
    private class Pass(private val actor: ArenaActor) : Command() {
        override val name2: String
            get() = "pass"

        override fun start() {
            super.start()
            if (actor.isOutOfBounds()) actor.worldX = actor.offscreenX(Direction.reverse(actor.direction))
        }

        override fun update(delta: Float) {
            if (actor.isOutOfBounds() || isNextRequested) finish()
            else actor.controller.move(Vector2(actor.directionSign, 0f), WalkAction.SPEED, delta)
        }
    }
}
