/*
 * Has grandpa build a snowman in the yard, available only in winter when the weather isn't warm.
 * doStart either completes at once for an already-standing snowman, or hides it and cancels its
 * script. It then reaches spot 8 either by direct placement for state 1 or by walking. Next come a
 * wait for loading, three build parts, a walk to spot 2, a pause and the exit script. Each part
 * plays matching animations on grandpa and the snowman; the last part sets state 2 and stores a
 * timestamp. doFinish clears the building flag and hides the snowman if cancelled.
 */
package grandpa

import arena.command.ScriptCommand
import man.ManStepCommand
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import app.script.Script
import snowman.SnowmanActor
import actions.WalkAction as GoToSpotCommand
import actions.StandAction as PauseCommand

class GrandpaSnowman : GrandpaBase("grandpa_snowman") {

    companion object {
        private fun placeSnowman(snowmanScript: GrandpaSnowman, script: Script) {
            snowmanScript.village().yard().snowman().setBuilding(true)
            // Grandpa's Z becomes spot 8's second coordinate minus 81, one less than the snowman's
            // Z set in SnowmanBuildAction.
            snowmanScript.grandpa.worldZ = snowmanScript.nav.getNode(8).position.values().let { it[1] } + -80f - 1
        }
    }

    /**
     * Becomes true when a build completes, or when doStart finds a snowman already visible without
     * state 2.
     */
    private var built = false
    private val snowmanActor: SnowmanActor
        get() = village().yard().snowman()
    private val snowmanSpine: SpineObject
        get() = snowmanActor.spineObject

    override fun doFinish() {
        val snowmanActor = village().yard().snowman()
        if (snowmanActor.isBuilding()) {
            // Only a cancelled build hides the partial snowman. After part_3, finishBuild has
            // already cleared the flag, so this branch is skipped.
            if (isCancelled) {
                snowmanActor.isVisible = false
            }
            snowmanActor.setBuilding(false)
        }
    }

    override fun isAvailable(): Boolean {
        // True only when the weather isn't warm and the season id is winter.
        return !(weather().isWarm() || season() != "winter")
    }

    override fun doStart() {
        val snowmanActor = village().yard().snowman()
        if (snowmanActor.isVisible) {
            // A visible snowman without state 2 counts as built and completes at once. With state
            // 2, it is hidden and built again.
            if (!hasActionFlag(2)) {
                built = true
                finish()
                return
            }
            snowmanActor.isVisible = false
        }
        snowmanActor.getScript()?.cancel()
        val placePoint = Vector2(100f, -81f)
        // State 1 places grandpa at spot 8 directly instead of walking, then switches to state 2.
        if (hasActionFlag(1)) {
            placeAtNodeWithOffset(8, placePoint)
            actionMask = 2
        } else {
            grandpa.resetTrack()
            // He goes outside first only if the house is ready and the hero isn't outside.
            if (village().house.isReady() && !grandpa.isVisible) {
                addCommand(GrandpaBase.GoOutsideCommand())
            }
            val goToSpot = GoToSpotCommand(8, placePoint)
            goToSpot.setDirect(true)
            addCommand(goToSpot)
            addCommand(ManStepCommand(2))
        }
        // Runs once grandpa is at spot 8: it flags the snowman as building and sets his Z.
        addCallback { placeSnowman(this, it) }
        // wait for spine
        addCommand(WaitAttachmentsAction())
        // building
        addCommand(SnowmanBuildAction("part_1"))
        addCommand(SnowmanBuildAction("part_2"))
        addCommand(SnowmanBuildAction("part_3"))
        addCommand(GoToSpotCommand(2))
        addCommand(PauseCommand())
        addCommand(createGoHomeCommand())
        finishScene()
        spineObject.setUseCulling(false)
    }

    override fun doPlay() {
        finish()
    }

    override fun onPrepare() {
        super.onPrepare()
        // Loading starts here so that WaitAttachmentsAction has something to wait for.
        snowmanActor.load()
    }

    inner class WaitAttachmentsAction() : ScriptCommand() {
        override val name: String = "waitAttachments"

        override fun update(dt: Float) {
            if (snowmanActor.isLoaded) {
                // Once the actor reports loaded, its spine object must be loaded too, or check
                // throws IllegalStateException.
                check(snowmanActor.spineObject.isLoaded)
                finish()
            }
        }
    }

    inner class SnowmanBuildAction(private val animId: String) : ScriptCommand() {
        override val name = "action($animId)"

        override fun onStart() {
            // All three velocity components are zeroed so grandpa stands still during the part.
            val state = inertia.velocity
            state.values()[0] = 0f
            state.values()[1] = 0f
            state.values()[2] = 0f
            grandpa.setAnimation(0, "snowman/$animId").setTimeScale(timeScale)
            val point = nav.getNode(8).position
            snowmanActor.isVisible = true
            snowmanActor.scale = grandpa.scale
            // The snowman is placed at spot 8 plus 90 in X and minus 80 in Z. For example, a spot
            // at (100, 500) puts it at (190, 420).
            snowmanActor.worldX = point.values().let { it[0] } + 90
            snowmanActor.worldZ = point.values().let { it[1] } + -80f
            snowmanActor.direction = grandpa.direction
            snowmanSpine.setUseCulling(false)
            // Both animations take the ticker's speed as their time scale.
            snowmanActor.setAnimation(0, animId).setTimeScale(timeScale)
        }

        override fun update(dt: Float) {
            // The lambda given to waitForTrackEnd calls finishIfLastPart; only part_3 ends the
            // build.
            waitForTrackEnd(0, dt) { finishIfLastPart() }
        }

        private fun finishIfLastPart() {
            if (animId == "part_3") {
                finishBuild()
            }
        }

        private fun finishBuild() {
            actionMask = 2
            built = true
            snowmanActor.setBuilding(false)
            landscape.options().setGmtTimestamp("snowman_build_timestamp")
        }
    }
}
