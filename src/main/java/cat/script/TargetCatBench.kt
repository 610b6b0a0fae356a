/*
 * Bench target for the grandma-bench scene. It has one slot and priority 1, and it is valid only
 * while the "grandma_bench" event is active; it then starts GrandmaBench.
 */
package cat.script

import app.script.Script
import spot.Spot
import arena.script.ScriptTarget
import walk.CatTarget

class TargetCatBench(
    private val script: CatScript,
) : CatTarget(Spot.SpotKind.BENCH) {

    init {
        range = 34
        offsetY = 40f
        spanRange = arrayOf(0f, 97.5f)
        priority = 1
        slots = arrayOf(
            ScriptTarget.Slot(1)
        )
        isFlipX = true
        isMirrored = true
    }

    override fun isConditionMet(): Boolean {
        return script.eventBus.has("grandma_bench")
    }

    override fun createActivity(): Script {
        return GrandmaBench()
    }
}
