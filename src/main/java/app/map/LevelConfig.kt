/*
 * The extent of a level on the ground: the depth range its navigation points span, its centre
 * depth (where a test scene stands its actor), and the walk area a wandering human keeps to.
 */
package app.map

import actor.FloatValue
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
    }

    fun getWalkArea(): WalkArea = WalkArea()
}
