/*
 * Tree-shake target that starts CatShakeTree through one of two slots.
 */
package cat.script

import app.script.Script
import spot.Spot
import arena.script.ScriptTarget
import walk.CatTarget

class TargetCatShakeTree(
    private val script: CatScript,
) : CatTarget(Spot.SpotKind.TREE) {
    init {
        range = 8
        offsetY = -3f
        spanRange = arrayOf(-132f, -10f)
        slots = arrayOf(
            ScriptTarget.Slot(1, 2),
            ScriptTarget.Slot(2, 1)
        )
        isFlipX = true
        isMirrored = true
    }

    /**
     * There is no event condition, so availability depends only on the base target's own checks.
     */
    override fun isConditionMet(): Boolean = true

    override fun createActivity(): Script {
        return CatShakeTree()
    }
}
