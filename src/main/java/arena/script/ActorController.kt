/*
 * Moves an arena actor over the ground: move shifts its world x and z along a direction at a speed
 * (world units per second) for dt seconds; release stops it when a scene lets the actor go.
 */
package arena.script

import geom.Vector2
import kotlin.math.sqrt

class ActorController(private val actor: ArenaActor) {
    var speed = 0f

    fun move(direction: Vector2, speed: Float, dt: Float) {
        val length = sqrt(direction.x * direction.x + direction.y * direction.y)
        if (length == 0f) return
        val step = speed * dt / length
        actor.worldX += direction.x * step
        actor.worldZ += direction.y * step
    }

    fun release() {
        speed = 0f
        actor.isMoving = false
    }
}
