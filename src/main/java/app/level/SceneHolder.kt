/*
 * Holds the village scene's navigation: the points of the village the actors are placed on and walk
 * between (0 the house door, 1 the bench, 2 the milk bowl's corner of the porch, 3 the middle of
 * the yard, 4 the road, 5 the pond, 6 the apple tree). The village's points are fixed, so update
 * has nothing to re-read.
 */
package app.level

import arena.script.Arena
import geom.Vector2
import navigation.Navigation

class SceneHolder(val arena: Arena) {
    val navigation = Navigation(POINTS.mapIndexed { i, p -> Navigation.Node(i, Vector2(p.first, p.second)) })

    fun update() {
    }

    companion object {
        private val POINTS = listOf(
            362.75f to 600f, 430f to 615f, 300f to 585f, 600f to 700f, 700f to 900f, 900f to 800f, 200f to 650f,
        )
    }
}
