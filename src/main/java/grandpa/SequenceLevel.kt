/*
 * Runs sequences after a random delay. scheduleSequence sets a pending flag and adds a delay; the
 * next isBusy call clears the flag, calls onSequenceStart and returns true instead of the default
 * check. buildSequenceGroup makes a weighted random pick among the subclass's actors. requestExit
 * reports the exit to the activity host and schedules the next sequence. Every activity request is
 * rejected.
 */
package grandpa

import app.level.HitActor
import village.human.SceneBase
import app.scene.SetTargetCommand
import util.WeightedRandom
import arena.script.ActivityResult
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import rs.core.MpLogger
import kotlin.random.Random

abstract class SequenceLevel(
    id: String
) : SceneBase(id) {
    private var sequencePending = false

    protected abstract fun onSequenceStart()

    protected abstract fun getSequenceActors(): Array<SceneBase>

    init {
        setNeedsInit(false)
    }

    private fun resetSequence() {
        scheduleSequence()
    }

    override fun isBusy(): Boolean {
        // isBusy requires an empty command processor and throws if it is not empty.
        if (!processor.isQueueEmpty) {
            error("Command processor is not empty")
        }

        // A scheduled sequence takes this step instead of the default handling
        if (sequencePending) {
            sequencePending = false
            onSequenceStart()
            return true
        }

        return super.isBusy()
    }

    protected fun scheduleSequence() {
        var delayRange = LongRange(1000L, 30000L)
        // With MpLogger.rd set, the delay is fixed at 1000 ms; otherwise it is drawn from 1000 to
        // 30000 ms inclusive.
        if (MpLogger.rd) {
            delayRange = LongRange(1000L, 1000L)
        }

        sequencePending = true
        addDelay(delayRange.random(Random))
    }

    protected fun buildSequenceGroup(): SceneBase {
        val actors = getSequenceActors()
        for (actor in actors) {
            actor.camera = camera
        }

        val filtered = ArrayList<SceneBase>()
        for (actor in actors) {
            // Only actors whose isIgnoreActors returns true become candidates, each weighted by
            // its weight.
            if (actor.isIgnoreActors()) {
                filtered += actor
            }
        }

        // Weighted random choice among the available actors
        val targets = ArrayList<Pair<Float, ScriptArenaActor>>()
        for (actor in filtered) {
            targets += Pair(actor.weight, actor)
        }

        return WeightedRandom(*targets.toTypedArray()).pick() as SceneBase
    }

    protected fun addInitialDelay() {
        val target: ScriptTarget = HitActor()
        target.setExclusive(true)
        postCommand(SetTargetCommand(target))
    }

    fun startSequence() {
        scheduleSequence()
    }

    override fun onActivityRequest(activityId: String): ActivityResult {
        return ActivityResult.REJECT
    }

    override fun requestExit(): Boolean {
        actor.exited()
        resetSequence()
        return true
    }
}
