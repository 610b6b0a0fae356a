/*
 * Drives the dog's life at the kennel. On entry it places the dog there and may branch into the
 * inside or sleep scripts. Each tick walks a chain of mostly 10% rolls where the first hit wins:
 * nap, bone, pose flip, leaving, or else an idle clip. Events such as taps are counted by
 * idleCount, which onUpdate refills after a quiet spell. Once the count runs out, the dog leaves
 * through KennelOutScript. After onInit the dog stands and runs DogScript.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.util.AnimationNames
import app.dog.scene.DogActor
import app.dog.scene.DogScript
import app.dog.scene.SceneScript
import spot.Spot.SpotKind
import geom.Direction
import landscape.KennelPart
import app.pose.ActorPose
import rs.lib.mp.pixi.Deferred
import time.ClockUtils
import util.WeightedRandom
import kotlin.random.Random

class KennelLifeScript : SceneScript("ScriptKennelLife") {
    var started = false
    /**
     * Number of taps the dog tolerates before leaving, from 1 to 4.
     */
    private var idleCount =
        randomIdleDelay()
    /**
     * Milliseconds left until idleCount is refilled, with -1 meaning no countdown is running.
     */
    private var idleTimer: Long = -1


    override fun onInit() {
        if (cancelled) return

        getDog().pose = ActorPose.STAND
        getDog().runScript(DogScript())
    }

    override fun onEvent(e: Deferred) {
        // Any event drops pending commands and restarts the 10000 quiet-time countdown.
        processor.clearQueue()
        idleTimer = 10000

        // With idleCount 2, the first two events each play the tap clip, and the third makes the
        // dog leave, unless 10000 passes between them and the count is refilled.
        if (idleCount > 0) {
            idleCount--
            getDog().pose = ActorPose.LIE
            val s = KennelAnimation(tapAnim)
            s.startDelay = Float.NaN
            s.sounds = DogActor.barkAnimations.map { name -> arena.soundManager.getSound(name) }.toTypedArray()
            addCommand(s)
            return
        }

        val outs = KennelOutScript()
        outs.side = Direction.random()
        addScript(outs)
        requestFinish()
    }

    override fun onEnter() {
        if (!getView().isAttached) attachView()
        getView().setVisible(true)
        getDog().setDirection(1)
        getDog().setPlace(SpotKind.D.id)
        getDog().setWorldPositionXZ(KennelPart.getPosition())


        // A dog already inside goes straight to KennelInsideScript, which skips the pose and sleep
        // setup below.
        if (getDog().isInKennel()) {
            val script = KennelInsideScript()
            script.started = this.started
            addScript(script)
            return
        }

        getDog().pose = ActorPose.LIE
        // The dog lies on its side with 10% chance and otherwise lies normally.
        if (Random.nextFloat() < 0.1f) getDog().pose = ActorPose.LIE_SIDE

        if (getDog().isSleepTime()) {
            val script = KennelSleepScript()
            script.started = this.started
            addScript(script)
            return
        }
    }

    override fun onIdle() {
        val inside = getDog().isInKennel()
        // Depending on isInsideWanted and the current in-kennel state, either the inside or
        // outside script is queued. When inside is wanted, 10% rolls may also play an inside idle
        // clip and end the tick.
        if ((!getDog().isInsideWanted())) {
            if (inside) {
                addScript(KennelInsideScript())
                return
            }
        } else {
            if (!inside) addScript(KennelOutsideScript())
            if (Random.nextFloat() < 0.1f) {
                addPlayBlended("kennel/inside/idle_2")
                return
            }
            if (Random.nextFloat() < 0.1f) {
                addPlayBlended("kennel/inside/idle_3")
                return
            }
        }


        // Sleep time always wins over the random choices below.
        if (getDog().isSleepTime()) {
            addScript(KennelSleepScript())
            return
        }

        if (Random.nextFloat() < 0.1f) {
            addScript(KennelBoneScript())
            return
        }

        // A timed nap ends when its timer passes, rather than at the end of sleep time. Rolls that
        // reach this point take the nap with 0.9 × 0.1 = 9% chance.
        if (Random.nextFloat() < 0.1f) {
            val s = KennelSleepScript()
            s.timer = ClockUtils.now() + KennelSleepScript.Companion.getDuration()
            addScript(s)
            return
        }

        if (Random.nextFloat() < 0.1f) {
            addCommand(KennelChangePose())
            return
        }

        // Leaving on a tick happens only when the dog is outside the kennel; it lies down first
        // and then exits.
        if (Random.nextFloat() < 0.1f && !inside) {
            addCommand(KennelChangePose(ActorPose.LIE))
            addScript(KennelOutScript())
            requestFinish()
            return
        }

        addCommand(KennelAnimation(pickIdleAnim()))
    }

    override fun onUpdate(dt: Long) {
        if (idleTimer != -1L) {
            idleTimer -= dt
            // The countdown is stopped at -1 so the refill happens once per quiet spell.
            if (idleTimer < 0) {
                idleTimer = -1L
                idleCount =
                    randomIdleDelay()
            }
        }
    }


    private fun randomIdleDelay(): Int {
        // The upper bound is exclusive, so the result is 1 to 4.
        return Random.nextInt(1, 5)
    }

    private fun pickIdleAnim(): String {
        if (getDog().pose === ActorPose.LIE_SIDE) {
            return sideIdlePaths.random()
        }

        // While the dog lies on its side, only side clips are used. Otherwise 10% of picks come
        // from the rare set, and in the common set idle_7 has weight 0.2 of 3.2, about 6%.
        if (Random.nextFloat() < 0.1f) {
            return rareIdleSet.pick()
        }

        return idleSet.pick()
    }

    companion object {
        private val tapAnim = "kennel/tap"


        private val idleSet: WeightedRandom<String> = WeightedRandom<String>(
            *arrayOf<Pair<Float, String>>(
                1f to "kennel/idle_1",
                1f to "kennel/idle_2",
                1f to "kennel/idle_3",
                0.2f to "kennel/idle_7"
            )
        )

        private val rareIdleSet: WeightedRandom<String> = WeightedRandom<String>(
            *arrayOf<Pair<Float, String>>(
                1f to "kennel/idle_4",
                1f to "kennel/idle_5",
                1f to "kennel/idle_6",
                1f to "kennel/idle_8",
                1f to "kennel/idle_9",
                1f to "kennel/idle_10"
            )
        )


        private val sideIdlePaths: Array<String> =
            AnimationNames.numbered("kennel/side/idle_", 4, 1)
    }
}
