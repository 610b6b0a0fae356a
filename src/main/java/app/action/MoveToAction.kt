/*
 * The actor walks to a point on the ground (world x, z). A sprint goes at twice the walking
 * speed; skipIdle leaves the actor moving at the end, for a walk that goes straight on.
 */
package app.action

import actions.WalkAction
import geom.Vector2

class MoveToAction(private val point: Vector2) : WalkAction() {
    override val name: String
        get() = "moveTo(${point.x}, ${point.y})"

    var sprint = false
    var skipIdle = false

    override fun findDestination(here: Vector2): Vector2 = point

    override fun speed(): Float = if (sprint) SPEED * 2f else super.speed()

    override fun onFinish() {
        if (!skipIdle) super.onFinish()
    }
}
