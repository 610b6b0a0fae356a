/*
 * Named points of a landscape that actors are placed on and walk between, by node id; in id
 * order they make a path of segments.
 */
package navigation

import geom.Line2
import geom.Vector2

class Navigation(nodes: List<Node> = emptyList()) {
    class Node(val id: Int, val position: Vector2)

    private val nodes = nodes.associateBy { it.id }

    fun getNode(id: Int): Node = nodes[id] ?: throw NoSuchElementException("no navigation node $id")

    fun getNodes(): Collection<Node> = nodes.values

    fun getPoint(id: Int): Node = getNode(id)
    /** The stretch of the path from node [index] to the next one. */
    fun getSegment(index: Int): Line2 = Line2(getNode(index).position, getNode(index + 1).position)

    /** The nodes with the given ids that exist here. */
    fun filter(ids: List<Int>): Navigation = Navigation(ids.mapNotNull { nodes[it] })
}
