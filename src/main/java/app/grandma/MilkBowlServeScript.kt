/*
 * Serves or collects the milk bowl, depending on the mode string. The code checks the mode for
 * "take_out" and "take_in". doStart requires the bowl to be disabled, then enables and places it.
 * doFinish disables it again, so a second serve started before the first finishes fails the check.
 * The queued MilkBowlAction plays the bowl and grandma animations, fills or empties the bowl on
 * spine events, and sets the arena depth while the bowl is down.
 */
package app.grandma

import actions.IdleAction
import actions.IdleReset
import app.level.MilkBowlController
import arena.command.ScriptCommand
import rs.core.p
import village.human.HumanScript

class MilkBowlServeScript(private val mode: String) : ScriptOptions("grandma_milk_bowl_serve") {
    override fun isAnimationBlocked(baseAnim: String): Boolean = false

    private fun getBowl(): MilkBowlController = scene.touchController

    override fun doStart() {
        // Throws if another serve already holds the bowl.
        check(!getBowl().isEnabled())
        getBowl().setEnabled(true)
        p("ScriptGrandmaMilkBowlServe.doStart()")
        getBowl().ensureBowlLoaded()
        addCommand(IdleAction())
        addCommand(HumanScript.StopEffects())
        addCommand(MilkBowlAction())
        addCommand(IdleReset())
    }

    override fun doFinish() {
        p("ScriptGrandmaMilkBowlServe.doFinish()")
        getBowl().setEnabled(false)
    }

    override fun doUpdate() {

    }

    fun getMode(): String = mode

    inner class MilkBowlAction : ScriptCommand() {

        /**
         * Used only as this command's name.
         */
        private val bowlAnim = "home_milk_bowl_" + getMode()

        override fun start() {
            this@MilkBowlServeScript.direction = 2
            // The arena is placed at grandma's current X and a fixed Z.
            spine.setWorldX(this@MilkBowlServeScript.scene.grandma.getWorldX())
            spine.setWorldZ(1219f)
            spine.setVisible(true)
            val track = checkNotNull(
                this@MilkBowlServeScript.getAnimationController()
                    .playAnimation(0, "bowl_milk/" + this@MilkBowlServeScript.getMode(), false, false)
            )
            // Track events of type 3 finish the command. Type 5 events fill the bowl on "on" in
            // take_out mode, and set the milk attachment and empty the bowl on "off" in take_in
            // mode.
            track.setListener { _, type, _, eventName ->
                when (type) {
                    3 -> {
                        finish()
                    }

                    5 -> {
                        if (this@MilkBowlServeScript.getMode() == "take_out" && eventName == "on") {
                            this@MilkBowlServeScript.scene.touchController.setFillLevel(1f)
                        }

                        if (this@MilkBowlServeScript.getMode() == "take_in" && eventName == "off") {
                            this@MilkBowlServeScript.getSpineObject().getSkeleton().setAttachment("milk", "milk")
                            this@MilkBowlServeScript.scene.touchController.removeBowl()
                        }
                    }
                }
            }
            // Grandma plays her mode animation, then a looping idle on the same layer.
            this@MilkBowlServeScript.scene.grandma.playAnimation(
                this@MilkBowlServeScript.getLayer(),
                "grandma/" + this@MilkBowlServeScript.getMode()
            )
            this@MilkBowlServeScript.scene.grandma.playAnimation(
                this@MilkBowlServeScript.getLayer(),
                "idle",
                true,
                true
            )
        }

        override fun update(dt: Float) {
            val track = this@MilkBowlServeScript.getSpineActor().requireFirstTrack()
            // This is the fraction of the track played, wrapped into 0 to 1. Example: time 1.4 of
            // duration 2 gives 0.7, which is placed for take_out (0.6 to 0.8) and for take_in (0.4
            // to 0.8).
            val position = track.getTrackTime() / track.getTrackDuration() % 1f
            val placed = position > (if (this@MilkBowlServeScript.getMode() == "take_out") 0.6f else 0.4f) && position < 0.8
            if (placed) {
                // NaN means no pseudo depth. The value is only written when the placed state
                // changes.
                if (java.lang.Float.isNaN(spine.getPseudoZ())) {
                    spine.setPseudoZ(1090f)
                }
            } else {
                if (!java.lang.Float.isNaN(spine.getPseudoZ())) {
                    spine.setPseudoZ(Float.NaN)
                }
            }
        }

        override val name = bowlAnim
    }

    companion object {
    }
}
