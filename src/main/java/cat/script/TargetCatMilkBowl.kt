/*
 * Milk-bowl target that starts CatDrinkMilk. It offers three slots and uses the bowl's z offset.
 */
package cat.script

import app.script.Script
import spot.Spot
import arena.script.ScriptTarget
import app.level.MilkBowlController
import app.level.VillageArena
import walk.CatTarget

class TargetCatMilkBowl(
    private val arena: VillageArena,
) : CatTarget(Spot.SpotKind.BENCH) {

    private fun milkState(): MilkBowlController = arena.touchController

    init {
        range = 2
        offsetY = MilkBowlController.bowlOffsetY
        spanRange = arrayOf(2f, 78f)
        slots = arrayOf(
            ScriptTarget.Slot(1),
            ScriptTarget.Slot(2),
            ScriptTarget.Slot(3, 2)
        )
        isFlipX = true
        isMirrored = true
        isHalfway = true
    }


    /**
     * CatDrinkMilk sets isEnabled while it drinks, so the bowl stops qualifying as a target until
     * that script finishes.
     */
    override fun isConditionMet(): Boolean = milkState().isBowlOnStage() && !milkState().isEnabled()

    override fun createActivity(): Script = CatDrinkMilk()

    override fun toString(): String = "TargetCatMilkBowl"
}
