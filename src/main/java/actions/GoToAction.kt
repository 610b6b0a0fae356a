/*
 * The actor walks to a world x, keeping its depth.
 */
package actions

import geom.Vector2

class GoToAction(private val x: Float) : WalkAction() {
    override fun findDestination(here: Vector2): Vector2 = Vector2(x, here.y)
}
