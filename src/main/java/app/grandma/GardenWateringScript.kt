/*
 * Waters the garden as a queue of four child steps. One of two queues is picked at random in
 * doStart. Each doUpdate wraps the next step in ActionWrap and adds it, but only when
 * nothing is busy. It calls proceed only once the queue is used up and the last step has
 * finished running.
 */
package app.grandma

import app.grandma.WateringSteps.WaterStep
import arena.script.ActivityResult
import kotlin.random.Random
import app.actor.ActionWrap

class GardenWateringScript : ScriptOptions("ScriptGrandmaGardenWatering") {

    override fun doStart() {
        val shortQueue = arrayOf(
            WaterStep().apply {
                setDuration(5)
            },
            WaterStep().apply {
                setDuration(8)
                setSpeed(-1f)
            },
            WaterStep().apply {
                setDuration(45)
            },
            WaterStep().apply {
                setDuration(9)
            },
        )
        val longQueue = arrayOf(
            WaterStep().apply {
                setDuration(9)
            },
            WaterStep().apply {
                setDuration(36)
            },
            WaterStep().apply {
                setDuration(23)
            },
            WaterStep().apply {
                setDuration(54)
            },
        )
        // The choice is 50/50. Step durations total 5+8+45+9=67 for the short queue and
        // 9+36+23+54=122 for the long one.
        queue =
            if (Random.nextFloat() < 0.5f) {
                shortQueue
            } else {
                longQueue
            }
    }

    /**
     * Every activity passes, whatever its id.
     */
    override fun onActivityRequest(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun doUpdate() {
        if (queueIndex < queue.size && !isBusy()) {
            ActionWrap(queue[queueIndex]).apply {
                // Only the first step receives the script's interaction mode.
                if (queueIndex == 0) {
                    setActionMask(this@GardenWateringScript.getInteractionMode())
                }
                this@GardenWateringScript.addScript(this)
            }
            queueIndex++
        } else if (!isBusy()) proceed()
    }

    /** Done (or called off), she puts the can down. */
    override fun doFinish() {
        getSpineObject().setAttachment(WateringSteps.CAN_SLOT, null)
    }

    private var queueIndex = 0
    /**
     * Set only in doStart, so doUpdate must not run before it.
     */
    lateinit var queue: Array<WaterStep>
}
