/*
 * The spots the cat roams (the bench, the tree and the backyard), each a level of the village
 * with its depth and x range.
 */
package cat.script

import level.LevelModel
import spot.Spot.SpotKind

object CatSpotMap {
    class CatSpot(val level: LevelModel.Level) {
        fun kind(): SpotKind = level.id()
    }

    private val spots = listOf(SpotKind.BENCH, SpotKind.TREE, SpotKind.BACKYARD).map { CatSpot(LevelModel.level(it)) }

    fun spots(): List<CatSpot> = spots
}
