/*
 * Grandma's milking of the cow. The task (its id is the milking activity's) books the cow through
 * the village's reservations, so that the cow's own wandering keeps it standing (a visit) until
 * she is done. prepare sets the goal beside the cow on her side; Step walks her there and milks:
 * she turns to the cow, sits down by it, milks a while and gets up (her milking clips), the time is
 * stored as the last milking, she stands idle again, and at the end
 * the cow's booking, her task and her activity are given up.
 */
package tasks

import actions.IdleAction
import app.grandma.GrandmaActor
import app.grandma.ScriptOptions
import app.action.MoveToAction
import app.script.Script
import app.village.cow.Cow
import arena.script.ScriptTarget
import geom.Vector2

class MilkingTask(private val grandma: GrandmaActor, private val cow: Cow) : ScriptTarget() {
    private var goalX = Float.NaN
    private var goalZ = Float.NaN
    private var facing = 2

    fun id(): String = ID

    /** Sets the goal beside the cow, on the side she comes from, and the way she faces there. */
    fun prepare() {
        val side = if (grandma.worldX < cow.worldX) -1 else 1
        goalX = cow.worldX + side * SIDE_DISTANCE
        goalZ = cow.worldZ
        facing = if (side < 0) 2 else 1
    }

    /** The walk to the cow and the milking. */
    inner class Step : ScriptTarget() {
        override fun createScript(): Script = MilkingScript()
    }

    /** Ends (however it ends, the walk included) by giving the cow and her activity up. */
    private inner class MilkingScript : ScriptOptions("grandma_milking") {
        override fun doStart() {
            addCommand(MoveToAction(Vector2(goalX, goalZ)))
            addCallback { direction = facing }
            playAnimation("milking/sit_down")
            addCallback { getAnimationController().startAnimation(0, "milking/milk", true) }
            addDelay(MILKING_MS)
            playAnimation("milking/get_up")
            addCallback { grandma.landscapeInfo.setGmtTimestamp(TIMESTAMP) }
            addCommand(IdleAction())
        }

        override fun doFinish() {
            cow.arena.contextHolder.reservations.release(cow.name)
            grandma.setTask(null)
            grandma.clearActivity()
        }
    }

    companion object {
        const val ID = "activity_milking"
        /** Where the wander script reads the last milking's time. */
        const val TIMESTAMP = "cow_milking_timestamp"
        private const val SIDE_DISTANCE = 60f
        private const val MILKING_MS = 20000L
    }
}
