/*
 * The actor walks to a navigation node, or along a route of nodes one after another; the command
 * ends at the last one (or at the node it is heading for when the next step is requested).
 */
package actions

import geom.Vector2

class FinishAction(private val route: Array<Int>) : WalkAction(route.first()) {
    constructor(node: Int) : this(arrayOf(node))

    private var leg = 0

    override val name: String
        get() = "finish(${route.joinToString()})"

    override fun findDestination(here: Vector2): Vector2 = arenaActor.nav.getNode(route[leg]).position

    override fun finish() {
        if (leg < route.size - 1 && !isNextRequested) {
            leg++
            start()
            return
        }
        super.finish()
    }
}
