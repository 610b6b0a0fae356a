/*
 * Grandma's visit to the apple tree (booked under the task's id). Step walks her to the tree;
 * there she holds the tree (its owner, so that no other tree scene starts), stands and looks at
 * it a while, and gives it back.
 */
package tasks

import actions.IdleAction
import app.grandma.GrandmaActor
import app.grandma.ScriptOptions
import app.level.AppleTree
import app.script.Script
import arena.script.ScriptTarget

class TreeTask(private val grandma: GrandmaActor, private val tree: AppleTree) : ScriptTarget() {
    fun id(): String = ID

    /** The walk to the tree and the stay there. */
    inner class Step : ScriptTarget(tree.treeActor().worldX + STAND_OFFSET, tree.treeActor().worldZ) {
        override fun createScript(): Script = TreeScript()
    }

    private inner class TreeScript : ScriptOptions("grandma_tree") {
        override fun doStart() {
            addCallback {
                tree.setOwner(grandma)
                direction = 1
            }
            addCommand(IdleAction())
            addDelay(STAY_MS)
        }

        override fun doFinish() {
            if (tree.owner() === grandma) tree.setOwner(null)
        }
    }

    companion object {
        const val ID = "activity_grandma_tree"
        /** She stands to the right of the trunk, facing it. */
        private const val STAND_OFFSET = 80f
        private const val STAY_MS = 15000L
    }
}
