/*
 * Grandma's visit to the apple tree (booked under the task's id). Step walks her to the tree;
 * there, unless someone else has come to it meanwhile, she holds the tree (its owner, so that no
 * other tree scene starts), stands and looks at it a while, and gives it back. However the visit
 * ends, the booking ends with it.
 */
package tasks

import actions.IdleAction
import app.grandma.GrandmaActor
import app.grandma.ScriptOptions
import app.level.AppleTree
import app.action.MoveToAction
import app.script.Script
import arena.script.ScriptTarget
import geom.Vector2

class TreeTask(private val grandma: GrandmaActor, private val tree: AppleTree) : ScriptTarget() {
    fun id(): String = ID

    /** The walk to the tree and the stay there. */
    inner class Step : ScriptTarget() {
        override fun createScript(): Script = TreeScript()
    }

    private inner class TreeScript : ScriptOptions("grandma_tree") {
        override fun doStart() {
            val trunk = tree.treeActor()
            addCommand(MoveToAction(Vector2(trunk.worldX + STAND_OFFSET, trunk.worldZ)))
            addCallback {
                if (tree.owner() != null) {
                    finish()
                } else {
                    tree.setOwner(grandma)
                    direction = 1
                }
            }
            addCommand(IdleAction())
            addDelay(STAY_MS)
        }

        override fun doFinish() {
            if (tree.owner() == null || tree.owner() === grandma) tree.setOwner(null)
        }
    }

    companion object {
        const val ID = "activity_grandma_tree"
        /** She stands to the right of the trunk, facing it. */
        private const val STAND_OFFSET = 80f
        private const val STAY_MS = 15000L
    }
}
