/*
 * The backyard as a goal of the cat: a random x of the backyard level, which the cat walks to.
 */
package cat.script

import animal.GoToScript
import app.level.VillageArena
import app.script.Script
import level.LevelModel
import spot.Spot
import walk.CatTarget
import kotlin.random.Random

object CatBackyard {
    class BackyardTarget(private val arena: VillageArena) : CatTarget(Spot.SpotKind.BACKYARD) {
        @get:JvmName("goalX")
        val x: Float = LevelModel.level(Spot.SpotKind.BACKYARD).let { it.minX + Random.nextFloat() * (it.maxX - it.minX) }

        override fun createActivity(): Script = GoToScript(x)
    }
}
