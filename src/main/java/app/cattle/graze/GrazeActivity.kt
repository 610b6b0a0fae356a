/*
 * Idle loop for grazing. Starting requires a spawn lock, lowers the head (target 4) and stands.
 * Each idle either ends the activity, does nothing when canInterrupt is true, sometimes crowds
 * with a head eat-up, or keeps the head grazing while walking slowly, with an optional pause.
 * Before the next activity, the head's children are stopped, the ordinary walk comes back and the
 * head is raised (target 3) alongside a crowd action. The animal sets up its grazing walk on start.
 */
package app.cattle.graze

import actions.CrowdAction
import actions.StandAction
import actions.WalkAction
import app.script.Script
import arena.command.ParallelCommand
import arena.script.ActivityResult
import kotlin.random.Random

internal abstract class GrazeActivity(id: String) : CattleActivity(id) {
    /**
     * By default about 2% of idles end grazing by chance; setGrazeThreshold changes this.
     */
    private var grazeThreshold: Float = 0.02f

    protected val head: HeadCattleBehavior
        get() {
            return cattle.getHeadCommand()
        }

    protected open val canInterrupt: Boolean
        get() {
            return false
        }

    override fun onStarting() {
        super.onStarting()

        // Throws if the creature is not spawn-locked.
        require(getCreature().spawnLocked)
        setupGrazeAnimation()
        head.runSubScript(HeadCattleBehavior.HeadLiftCommand(4))

        runSubScript(StandAction())
    }

    override fun onBeforeNext() {
        head.stopChildren()
        playWalkAnimation()

        runSubScript(
            ParallelCommand(
                HeadCommand(HeadCattleBehavior.HeadLiftCommand(3)),
                CrowdAction())
        )
    }

    private fun finishGrazeIfIdle(g: GrazeActivity, script: Script) {
        if (g.isNextRequested()) return

        // After the crowd and eat-up sequence the cattle stands again, unless the next activity
        // has already been requested.
        val walkCommand = StandAction()
        g.runSubScript(walkCommand)
    }

    override fun checkActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onIdle() {
        val random = Random
        // Each branch draws a new random number, so the later odds apply only to idles that did
        // not end here.
        if (random.nextFloat() < grazeThreshold || cattle.isEating()) {
            requestNext()
        } else if (canInterrupt) {
            return
        } else if (random.nextFloat() < 0.05f) {
            val commands = CrowdAction()
            runSubScript(commands)
            head.runSubScript(HeadCattleBehavior.HeadLiftCommand(4))
            runSubScript(HeadCommand(head.HeadEatUpCommand()))
            addCallback { finishGrazeIfIdle(this, it) }
        } else {
            head.startGrazing()

            // 80% of walks add a delay first. A fifth of those delays are 5000–9999 and the rest
            // are 500–3999, because nextLong's upper bound is exclusive.
            if (random.nextFloat() < 0.8) {
                val delay = if (random.nextFloat() < 0.2) {
                    random.nextLong(5000L, 10000L)
                } else {
                    random.nextLong(500L, 4000L)
                }
                addDelay(delay)
            }
            val walkAction = WalkAction.create(1)
            walkAction.setRandomTarget(true)
            walkAction.setSlow(true)
            walkAction.setKeepDirection(true)
            runSubScript(walkAction)
        }
    }

    /** Gives the animal its grazing walk as grazing starts. */
    protected open fun setupGrazeAnimation() {}

    /** Gives the animal back its ordinary walk as grazing ends. */
    protected open fun playWalkAnimation() {}

    fun setGrazeThreshold(mgrazeThreshold: Float) {
        grazeThreshold = mgrazeThreshold
    }
}
