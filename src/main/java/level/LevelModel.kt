/*
 * The village's levels: the strips actors stand on, each a spot kind (spot.Spot.SpotKind) with its
 * depth (world z) and the stretch of x an actor may be placed on. The road is the street, the
 * ground the grass strip above it, and the pasture the backyard behind the house.
 */
package level

import spot.Spot.SpotKind
import arena.script.ArenaActor
import kotlin.random.Random

object LevelModel {
    class Level(private val id: SpotKind, val z: Float, val minX: Float, val maxX: Float) {
        fun id(): SpotKind = id

        /** A random x on the level. */
        fun pickX(): Float = minX + Random.nextFloat() * (maxX - minX)

        /** The car on this level; the village's traffic keeps to the far road, so none here. */
        fun car(): ArenaActor? = null
    }

    private val levels = listOf(
        Level(SpotKind.ROAD, 800f, -1000f, 1000f),
        Level(SpotKind.ABOVE_ROAD, 720f, -1000f, 1000f),
        Level(SpotKind.BELOW_ROAD, 900f, -1000f, 1000f),
        Level(SpotKind.BENCH, 860f, -300f, 0f),
        Level(SpotKind.BACKYARD, 660f, 400f, 1000f),
        Level(SpotKind.TREE, 680f, -700f, -500f),
    )

    fun levels(): List<Level> = levels

    fun level(id: SpotKind): Level = findLevel(id) ?: road()

    fun findLevel(id: SpotKind): Level? = levels.firstOrNull { it.id() == id }

    fun road(): Level = levels[0]

    fun ground(): Level = levels[1]

    fun pasture(): Level = levels[4]
}
