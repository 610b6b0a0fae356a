/*
 * How a scene moves its human over the ground with momentum: a velocity (world x, y, z units a
 * second) that approaches the wanted one (at once without inertia), then carries the actor along
 * for the frame. The mode and factor say how much inertia the scene wants; damping and
 * acceleration are the defaults the scenes pass back in.
 */
package village.human

import app.spine.SpineActor
import arena.script.ScriptArenaActor
import geom.Vector2
import geom.Vector3
import kotlin.math.exp
import kotlin.math.sqrt

class HumanMotion(private val scene: ScriptArenaActor) {
    var mode = SpineActor.InertiaMode.INERTIA
    var factor = 1f
    var damping = 4f
    var acceleration = 300f
    var velocity = Vector3()

    fun setMode(value: SpineActor.InertiaMode) {
        mode = value
    }

    /** Velocity goes toward [target] (x, z) by at most [accel] a second, then the actor moves. */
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

    /** Velocity eases toward [target] (x, z), the gap shrinking by exp(-damping·dt); the actor moves. */
    fun apply(target: Vector2, damping: Float, dt: Float) {
        approachVelocity(target, damping, dt)
    }

    fun approachVelocity(target: Vector2, rate: Float, dt: Float) {
        val v = velocity.data
        val keep = if (mode == SpineActor.InertiaMode.NO_INERTIA) 0f else exp(-rate * dt / factor.coerceAtLeast(MIN_FACTOR))
        v[0] = target.x + (v[0] - target.x) * keep
        v[2] = target.y + (v[2] - target.y) * keep
        carry(dt)
    }

    private fun carry(dt: Float) {
        val actor = scene.arenaActor
        actor.worldX += velocity.data[0] * dt
        actor.worldZ += velocity.data[2] * dt
    }

    private companion object {
        const val MIN_FACTOR = 0.01f
    }
}
