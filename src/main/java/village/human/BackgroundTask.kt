/*
 * A human's own script (the base of every scene a human plays): it gives the human's head, hand
 * and flip logic the skeleton, the track queue, mix times and time scales of the running clips,
 * and plays the turn-around clip of a flip. Params carry the walk settings the human asks of it.
 */
package village.human

import app.spine.ActivityParams
import app.spine.SpineActor
import arena.script.ScriptArenaActor
import arena.script.SpineHelper
import grandpa.GrandpaBase.GoOutsideCommand
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineObject
import kotlin.math.exp
import kotlin.math.sqrt

open class BackgroundTask(id: String = "") : ScriptArenaActor(id) {
    /** Whether the head layers (tracks 3 and 4) follow the body while this script runs. */
    var headTracksEnabled = true

    open fun supportsHeadTracks(animName: String): Boolean = headTracksEnabled

    // Named apart on the JVM from the spineObject and trackQueue getters they return.
    @JvmName("spineObjectOf")
    fun getSpineObject(): SpineObject = spineObject

    @JvmName("trackQueueOf")
    fun getTrackQueue(): SpineHelper = trackQueue

    fun getSpineActor(): SpineActor = arenaActor

    /** The mix time into [animName] from the clip now on track 0. */
    fun getMix(animName: String): Float = getMixDuration(arenaActor.getTrackName(0), animName)

    open fun getTimeScale(trackIndex: Int, animName: String): Float = getSpeedFor(trackIndex, animName)

    fun getPositionXZ(): Vector2 = Vector2(arenaActor.worldX, arenaActor.worldZ)

    fun toScreen(posWS: Vector2): Vector2 = toImageSpace(posWS)

    /** The scene's own walk inertia, when it sets one. */
    val inertia = Inertia()

    /**
     * The scene's walk inertia, and the momentum it moves the human with: a velocity (world x, y, z
     * units a frame, at 60 frames a second: the scenes' speeds are given so) that approaches the
     * wanted one (at once without inertia), then carries the actor along for the frame. Damping and acceleration are the defaults the scenes pass back in.
     */
    inner class Inertia {
        var mode: SpineActor.InertiaMode? = null
            private set
        var factor = 1f
        var damping = 4f
        var acceleration = 300f
        var velocity = Vector3()

        fun setMode(value: SpineActor.InertiaMode) {
            mode = value
        }

        /** Velocity goes toward [target] (x, z) by at most [accel] a second; then the actor moves. */
        fun move(target: Vector2, accel: Float, dt: Float) {
            val v = velocity.data
            val dx = target.x - v[0]
            val dz = target.y - v[2]
            val gap = sqrt(dx * dx + dz * dz)
            val step = if (mode == SpineActor.InertiaMode.NO_INERTIA) gap else accel * dt / factor.coerceAtLeast(MIN_FACTOR)
            val k = if (gap <= step || gap == 0f) 1f else step / gap
            v[0] += dx * k
            v[2] += dz * k
            carry(dt)
        }

        /** Velocity eases toward [target] (x, z), the gap shrinking by exp(-rate·dt); then the actor moves. */
        fun approachVelocity(target: Vector2, rate: Float, dt: Float) {
            val v = velocity.data
            val keep = if (mode == SpineActor.InertiaMode.NO_INERTIA) 0f else exp(-rate * dt / factor.coerceAtLeast(MIN_FACTOR))
            v[0] = target.x + (v[0] - target.x) * keep
            v[2] = target.y + (v[2] - target.y) * keep
            carry(dt)
        }

        fun apply(target: Vector2, damping: Float, dt: Float) = approachVelocity(target, damping, dt)

        private fun carry(dt: Float) {
            arenaActor.worldX += velocity.data[0] * dt * FRAMES_PER_SECOND
            arenaActor.worldZ += velocity.data[2] * dt * FRAMES_PER_SECOND
        }
    }

    fun getWalkParams(): Params = inertia.mode?.let { Params(it) } ?: (arenaActor as? AbstractHuman)?.getScriptParams() ?: Params()

    /** The clip that turns the human around from [animName]: "<folder>/<name>_flip_forward|backward". */
    open fun getFlipAnimation(animName: String, forward: Boolean): String? =
        animName + if (forward) "_flip_forward" else "_flip_backward"

    /** Plays [flipAnim] on track 0; at its end the human faces the other way, and [onDone] runs. */
    fun playFlip(flipAnim: String, nextAnim: String, forward: Boolean, onDone: () -> Unit) {
        val entry = trackQueue.play(0, ActivityParams(flipAnim, false, false, false, 0f, getMixDuration(arenaActor.getTrackName(0), flipAnim)))
        entry.runOnComplete {
            arenaActor.direction = geom.Direction.flip(arenaActor.direction)
            onDone()
        }
    }

    /** Walk settings of a human's scripts. */
    class Params(var inertiaMode: SpineActor.InertiaMode = SpineActor.InertiaMode.NO_INERTIA)

    /** The human comes out of the house, with the scene's home-out clip, before the scene goes on. */
    class Runner : GoOutsideCommand()

    private companion object {
        const val MIN_FACTOR = 0.01f
        const val FRAMES_PER_SECOND = 60f
    }
}
