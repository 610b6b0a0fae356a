/*
 * Runs a nap in the kennel, choosing side or normal clips from the pose read at each call. onInit
 * clears busy, and entry plays the start clip, then sets busy. Each tick either ends the nap,
 * flips the lying pose with 10% chance, or plays an idle clip. With timer left at -1, the nap
 * follows sleep time; otherwise it runs until the given clock time.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.util.AnimationNames
import app.dog.scene.SceneScript
import util.Clock
import app.pose.ActorPose
import time.ClockUtils
import kotlin.random.Random

class KennelSleepScript : SceneScript("ScriptKennelSleep") {
    var timer: Long = -1

    var started: Boolean = false


    override fun onInit() {
        getDog().setBusy(false)
    }

    override fun onEnter() {
        if (!this.started) addCommand(KennelAnimation(enterAnim))
        addCallback { getDog().setBusy(true) }
    }

    override fun onIdle() {
        // With a timer the dog wakes when it runs out, otherwise when sleep time is over
        val wakeUp = if (timer != -1L) (timer - ClockUtils.now()) < 0 else !getDog().isSleepTime()
        // Beyond waking, a mismatch between being in the kennel and wanting to be inside also ends
        // the nap.
        if ((getDog().isInKennel() != getDog().isInsideWanted()) || wakeUp) {
            requestFinish()
            return
        }

        if (Random.nextFloat() < 0.1f) {
            addCommand(KennelChangePose())
            return
        }

        addCommand(KennelAnimation(idleAnims.random()))
    }

    override fun onExit() {
        addCommand(KennelAnimation(exitAnim))
    }


    val exitAnim: String
        get() {
            if (this.isSideLie) return "kennel/sleep/side/end"
            return "kennel/sleep/end"
        }

    val enterAnim: String
        get() {
            if (this.isSideLie) return "kennel/sleep/side/start"
            return "kennel/sleep/start"
        }

    val idleAnims: Array<String>
        get() {
            if (this.isSideLie) return sideIdlePaths
            return idleOnePath
        }

    /**
     * Because the pose is read when called, a KennelChangePose during the nap changes which idle
     * and exit clips are used.
     */
    val isSideLie: Boolean
        get() = (getDog().pose === ActorPose.LIE_SIDE)

    companion object {
        // Timed naps last 15000 divided by the clock's time speed, so at speed 2 a nap lasts 7500.
        fun getDuration(): Long {
            return (15000 / Clock.timeSpeed).toLong()
        }


        private val idleOnePath: Array<String> = arrayOf<String>("kennel/sleep/idle_1")

        private val sideIdlePaths: Array<String> =
            AnimationNames.numbered("kennel/sleep/side/idle_", 3, 1)
    }
}
