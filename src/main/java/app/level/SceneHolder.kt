/*
 * Holds the village scene's navigation: the points of the village the actors are placed on and walk
 * between (0 the house door, 1 the bench, 2 the milk bowl's corner of the porch, 3 the middle of
 * the yard, 4 the road, 5 the pond, 6 the apple tree); the scenes' own points follow (8 the apple
 * tree, 9 the kite field, 18 the pond's shore, 34 the bench, 40 the pond's water, 50 and 52 the
 * sunbathing lawn), the others a grid over the village up to 63. The village's points are fixed,
 * so update has nothing to re-read.
 */
package app.level

import arena.script.Arena
import geom.Vector2
import navigation.Navigation

class SceneHolder(val arena: Arena) {
    val navigation = Navigation((0 until NODE_COUNT).map { i ->
        val p = POINTS.getOrNull(i) ?: SCENE_POINTS[i] ?: (100f + i % 16 * 90f to 600f + i / 16 * 80f)
        Navigation.Node(i, Vector2(p.first, p.second))
    })

    fun update() {
    }

    companion object {
        private val POINTS = listOf(
            362.75f to 600f, 430f to 615f, 300f to 585f, 600f to 700f, 700f to 900f, 900f to 800f, 200f to 650f,
        )
        private val SCENE_POINTS = mapOf(
            8 to (200f to 650f), 9 to (600f to 700f), 18 to (900f to 800f), 34 to (430f to 615f),
            40 to (950f to 820f), 50 to (650f to 720f), 52 to (700f to 740f),
        )
        private const val NODE_COUNT = 64
    }
}
