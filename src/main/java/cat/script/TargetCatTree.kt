/*
 * Tree target that starts TreeFishing while the "fishing" event is active. In winter it uses a
 * higher vertical offset and a narrower span than in other seasons.
 */
package cat.script

import app.script.Script
import spot.Spot
import arena.script.ScriptTarget
import walk.CatTarget

class TargetCatTree(
    private val script: CatScript,
) : CatTarget(Spot.SpotKind.TREE) {
    init {
        val weather = script.seasonId()
        range = 18
        // The season is read once at construction, so a target created before a season change
        // keeps the old offsets.
        offsetY = if (weather == "winter") -42f else -10f
        spanRange = if (weather == "winter") {
            arrayOf(-130f, 0f)
        } else {
            arrayOf(-140f, 0f)
        }
        priority = 2
        slots = arrayOf(
            ScriptTarget.Slot(1)
        )
        isFlipX = true
        isMirrored = true
    }

    override fun isConditionMet(): Boolean {
        return script.eventBus.has("fishing")
    }

    override fun createActivity(): Script {
        return TreeFishing()
    }
}
