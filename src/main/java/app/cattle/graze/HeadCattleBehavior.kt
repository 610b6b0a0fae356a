/*
 * Non-exclusive head script for cattle. startGrazing uses headEatPending and the child's type to
 * avoid starting twice; it lowers the head, then runs a persistent HeadGrazeActivity in parallel
 * that plays random eat animations on track 1 and clears the flag when it finishes.
 * HeadLiftCommand moves the head up or down on track 1, with target 4 meaning down. The animation
 * arrays must be assigned before grazing or an eat-up is used.
 */
package app.cattle.graze

import arena.command.SingleAnimationCommand
import sound.SoundNames

class HeadCattleBehavior : CattleActivity("head_cattle") {

    private var headEatPending = false

    override fun think() {
        // A pending track entry is marked complete before the base logic runs.
        if (getTrackEntry().isPending()) {
            getTrackEntry().setComplete(true)
        }
        super.think()
    }

    fun startGrazing(): CattleActivity? {
        // Returns null when grazing is already pending or running, so repeated calls from
        // GrazeActivity do not stack.
        if (headEatPending || getChildScript() is HeadGrazeActivity) {
            return null
        }
        runSubScript(HeadLiftCommand(4))
        val grazeActivity = HeadGrazeActivity()
        // The flag is set before the parallel start; it is reset only by
        // HeadGrazeActivity.onFinished.
        headEatPending = true
        runSubScriptParallel(grazeActivity)
        return grazeActivity
    }

    inner class HeadGrazeActivity : CattleActivity("head_graze") {

        init {
            isPersistent = true
        }

        override fun onFinished() {
            this@HeadCattleBehavior.headEatPending = false
        }

        override fun onIdle() {
            runSubScript(
                SingleAnimationCommand(
                    1,
                    SoundNames.pick(animGrazeHeadEat) as String))
        }
    }

    inner class HeadEatUpCommand : SingleAnimationCommand() {

        private val commandName: String = "headEatUp"

        init {
            trackIndex = 1
        }

        override val name: String
            get() = commandName

        override fun start() {
            // Throws unless the head is already down.
            require(cattle.isHeadDown)
            animations = listOf(SoundNames.pick(animGrazeHeadEatUp) as String)
            super.start()
        }
    }

    class HeadLiftCommand(private val liftTarget: Int) : SingleAnimationCommand() {

        private val commandName: String = "headLift"

        init {
            trackIndex = 1
        }

        override val name: String
            get() = commandName

        fun getCattle(): Cattle {
            return spine as Cattle
        }

        override fun finish() {
            // Setting isHeadDown triggers the Cattle observer, which plays a head animation on
            // track 1.
            getCattle().isHeadDown = (liftTarget == 4)
            super.finish()
        }

        override fun start() {
            val isHeadDown = getCattle().isHeadDown
            val liftDown = (liftTarget == 4)
            // Example: target 3 with the head already up finishes at once without adding an
            // animation.
            if (isHeadDown == liftDown) {
                finish()
                return
            }
            // Lowering (target 4) plays "start" and raising plays "end"; the spine state must
            // contain the chosen animation.
            val animName = if (liftTarget == 4)  "graze/tracks/head/start" else "graze/tracks/head/end"
            require(getCattle().spineObject.getState().hasAnimation(animName))
            animations = listOf(animName)
            super.start()
        }
    }

    init {
        isExclusive = false
    }

    /**
     * Reading either array before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var animGrazeHeadEat: Array<String>

    lateinit var animGrazeHeadEatUp: Array<String>
}
