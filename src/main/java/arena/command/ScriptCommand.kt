/*
 * Base for script commands whose actor is a ScriptArenaActor, exposing that actor and its spine
 * object. It gives subclasses a per-frame wait that moves the actor by the spine's xOffset and
 * finishes the command once a track ends or a predicate holds.
 */
package arena.command

import arena.script.ScriptArenaActor
import command.Command
import core.xMirrored
import geom.Vector2

abstract class ScriptCommand : Command() {

    abstract val name: String

    override val name2: String
        get() = name

    open fun doCancel() {}

    open fun doDispose() {}

    protected open fun preUpdate() {}

    val spine get() = arenaActor.arenaActor

    /**
     * The getter casts the stored actor, so reading it throws ClassCastException when the actor is
     * not a ScriptArenaActor.
     */
    var arenaActor: ScriptArenaActor
        get() = script as ScriptArenaActor
        set(value) {
            script = value
        }

    private fun tryFinish(command: ScriptCommand, trackIndex: Int, onFinish: () -> Unit): Boolean {
        val track = command.arenaActor.arenaActor.getTrack(trackIndex)
        // The track counts as ended if it is missing, complete or has no animation name, or if the
        // command is both finished and active; onFinish then runs before true is returned.
        if (track == null || track.isComplete || track.animationName == null || command.isFinished && command.isActive()) {
            onFinish()
            return true
        }
        return false
    }

    protected fun waitForPredicate(dt: Float, predicate: () -> kotlin.Boolean) {
        val sign = arenaActor.direction.xMirrored()
        val xOffset = spine.xOffset
        if (!xOffset.isNaN()) {
            // Offsets of 1e-8 or less move at a fixed speed of 6 instead of the behavior speed;
            // the x direction is signed by the actor's mirrored direction.
            val speed = if (xOffset > 0.00000001f) arenaActor.controller.speed else 6f
            arenaActor.controller.move(Vector2(xOffset * sign, 0f), speed, dt)
        }
        if (predicate()) {
            finish()
        }
    }

    /**
     * waits for track finished using behavior to control Spine xOffset
     */
    protected fun waitForTrackEnd(trackIndex: Int, dt: Float, onFinish: () -> Unit = { }) {
        waitForPredicate(dt = dt) { tryFinish(this, trackIndex, onFinish) }
    }

    protected open fun onEvent(eventType: Int, eventName: String) {

    }

    override fun finish() {
        super.finish()
    }

}
