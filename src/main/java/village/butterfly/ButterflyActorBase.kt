/*
 * Base script for butterfly actors. It provides FlyLoopState, a move command that loops trail
 * animations on spine tracks 1 and 2 and, for fireflies, a self-renewing light animation on track
 * 3. Each time the listener on track 1 is called with i equal to 3, the command counts a loop and
 * either finishes, when the loop limit or distance is reached, or picks fresh animations. finish
 * clears every track the command used, so track ownership runs from start to finish. A flight
 * places its actor on enter, queues its moves once started and disposes of the actor at its end.
 */
package village.butterfly

import actor.move.MoveCommand
import app.level.VillageArena
import arena.script.ScriptArenaActor
import kotlin.random.Random
import geom.Direction
import sound.SoundNames
import app.util.AnimationNames
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class ButterflyActorBase : ScriptArenaActor("Butterfly") {
    private lateinit var animNameTrail: String
    private var animNameFly: String? = null

    /**
     * The cast holds only when the landscape controller is a VillageArena; the same applies to
     * butterfly and ButterflyTask.
     */
    override val arena: VillageArena
        get() = super.arena as VillageArena

    val butterfly: ButterflyTask
        get() = this.arenaActor as ButterflyTask

    /** Places the actor as the flight starts. */
    protected open fun onEnter() {}

    /** Queues the flight once the script has started. */
    protected open fun onBehaviorStart() {}

    /** Ends the actor with the flight. */
    protected open fun onDispose() {}

    override fun onStarting() {
        onEnter()
        super.onStarting()
    }

    override fun onStart() {
        super.onStart()
        onBehaviorStart()
    }

    override fun onFinish() {
        super.onFinish()
        onDispose()
    }

    private fun createLightTrack(
    ): SpineTrackEntry {
        // The light animation is non-looping, so it has to be restarted to keep going.
        val animName = SoundNames.pick(lightNames)
        val trackEntry = butterfly.setAnimation(3, animName, false)
        trackEntry.setListener { state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String ->
            onLightTrackEvent(state, i, entry, s)
        }
        return trackEntry
    }

    private fun onLightTrackEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
        // A new random light animation is chained each time, so the light continues until finish
        // clears track 3.
        if (i == 3) {
            createLightTrack()
        }
    }

    inner class FlyLoopState(f: Float) : MoveCommand("fly_loop", f) {
        private var loopCount = 0
        /**
         * -1 disables the loop limit.
         */
        private var maxLoops = -1
        /**
         * NaN disables the distance check.
         */
        private var maxDistance = Float.NaN

        init {
            setTrackIndex(0)
        }

        fun setMaxDistance(u: Float) {
            maxDistance = u
        }

        private fun startAnimations() {
            // Moths and fireflies have their own trail sets; every other kind uses the generic
            // names.
            val animationNames = when (butterfly.kind) {
                ButterflyTask.Kind.MOTH -> mothTrailNames
                ButterflyTask.Kind.FIREFLY -> fireflyTrailNames
                else -> trailNames
            }
            animNameTrail = SoundNames.pick(animationNames)
            animNameFly = null
            val animNameFlyNames = when (butterfly.kind) {
                ButterflyTask.Kind.FIREFLY -> fireflyTrailYNames
                else -> trailYNames
            }
            val flyName = SoundNames.pick(animNameFlyNames)
            animNameFly = flyName
            // Track 2 loops the vertical variant; track 1 loops the trail and carries the listener
            // that drives the loop logic.
            butterfly.setAnimation(2, flyName, true)
            val trackEntry = butterfly.setAnimation(1, animNameTrail, true)
            trackEntry.setListener { state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String ->
                onTrackEvent(state, i, entry, s)
            }
        }

        private fun onTrackEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
            if (i == 3) {
                loopCount++
                if (maxLoops != -1 && loopCount == maxLoops) {
                    finish()
                    return
                }
                if (!maxDistance.isNaN()) {
                    // Distance is measured along the facing direction, e.g. start 0, now -150,
                    // sign -1 gives 150, which is over 100, so the command finishes.
                    if ((target.worldX - this.startX) * Direction.sign(target.direction) > maxDistance) {
                        finish()
                        return
                    }
                }
                // Re-picking on each loop lets successive loops use different animations.
                startAnimations()
            }
        }

        override fun finish() {
            super.finish()
            butterfly.clearTrack(1)
            // The null check makes track 2 clear only once.
            if (animNameFly != null) {
                animNameFly = null
                butterfly.clearTrack(2)
            }
            if (butterfly.kind == ButterflyTask.Kind.FIREFLY) {
                butterfly.clearTrack(3)
            }
        }

        override fun start() {
            super.start()
            startAnimations()
            if (butterfly.kind == ButterflyTask.Kind.FIREFLY) {
                val trackEntry = this@ButterflyActorBase.createLightTrack()
                // A random start frame keeps the lights of different fireflies out of step.
                trackEntry.frame = Random.nextInt(trackEntry.frameCount)
            }
        }
    }

    companion object {
        private val trailNames = AnimationNames.numbered("trail_", 4, 1)
        private val mothTrailNames = AnimationNames.numbered("trail_moth_", 3, 1)
        private val fireflyTrailNames = AnimationNames.numbered("trail_firefly_", 3, 1)
        private val trailYNames = AnimationNames.numbered("trail_y_", 7, 1)
        private val fireflyTrailYNames = AnimationNames.numbered("trail_y_firefly_", 3, 1)
        private val lightNames = AnimationNames.numbered("light_", 3, 1)
        private val trailScaleNames = AnimationNames.numbered("trail_scale_", 2, 1)
    }
}
