/*
 * The extent of a level on the ground: the depth range its navigation points span, its centre
 * depth (where a test scene stands its actor), and the walk area a wandering human (and any random
 * walk) keeps to.
 */
package app.map

import actor.FloatValue
import geom.Vector2
import level.LevelModel
import navigation.Navigation

class LevelConfig(private val navigation: Navigation) {
    fun centerZ(): Float {
        val zs = navigation.getNodes().map { it.position.y }
        if (zs.isEmpty()) return 0f
        return (zs.min() + zs.max()) / 2f
    }

    /** The depths a wander keeps between: the far (top) and near (bottom) nodes; safe is the centre. */
    inner class WalkArea {
        private fun zs() = navigation.getNodes().map { it.position.y }.ifEmpty { listOf(0f) }

        fun getTopZ(): FloatValue = FloatValue(zs().max())

        fun getBottomZ(): FloatValue = FloatValue(zs().min())

        fun getMaxZ(): FloatValue = getTopZ()

        fun getSafeZ(): FloatValue = FloatValue(centerZ())

        /** [p] brought into the area: between its depths, and along x within the village's levels. */
        fun bound(p: Vector2): Vector2 {
            val levels = LevelModel.levels()
            val x = p.x.coerceIn(levels.minOf { it.minX }, levels.maxOf { it.maxX })
            return Vector2(x, p.y.coerceIn(getBottomZ().getValue(), getTopZ().getValue()))
        }
    }

    fun getWalkArea(): WalkArea = WalkArea()
}
