/*
 * Takes the actor to a place and ends there: to a node of the arena's navigation (forIndex), or
 * else just past the screen's edge on the side it faces. A disabled one ends at once.
 */
package location

import app.action.MoveToAction
import arena.script.ScriptArenaActor
import geom.Vector2

class LocationInfo(private val nodeIndex: Int = -1) : ScriptArenaActor("location") {
    private var enabled = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun onStart() {
        super.onStart()
        if (!enabled) {
            finish()
            return
        }
        val actor = arenaActor
        val destination = if (nodeIndex >= 0) actor.nav.getNode(nodeIndex).position else Vector2(actor.getEdgeX(actor.direction), actor.worldZ)
        addCommand(MoveToAction(destination))
    }

    companion object {
        fun forIndex(nodeIndex: Int): LocationInfo = LocationInfo(nodeIndex)
    }
}
