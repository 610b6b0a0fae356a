/*
 * The extent of a level on the ground: the depth range its navigation points span, and its centre
 * depth (where a test scene stands its actor).
 */
package app.map

import navigation.Navigation

class LevelConfig(private val navigation: Navigation) {
    fun centerZ(): Float {
        val zs = navigation.getNodes().map { it.position.y }
        if (zs.isEmpty()) return 0f
        return (zs.min() + zs.max()) / 2f
    }
}
