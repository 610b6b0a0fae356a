/*
 * Runs a paired photo scene in which grandpa takes repeated flash shots while grandma strikes
 * poses, and both finish after a random number of rounds. The two update methods share `counter`
 * and take turns by its parity: each acts only on its own parity and then increments it, so
 * grandpa and grandma alternate. `onCounterEven` picks the pause, shoot and pose names that the
 * next pair of updates reads. `randomize` sets the pose variant and place, which the two task
 * classes read once, when they are constructed.
 */
package app.cat.scene

import app.util.AnimationNames
import delegates.Delegation
import app.grandma.GrandmaActor
import app.grandma.GrandmaScript
import app.level.IdleTarget
import app.script.Script
import arena.command.BarrierCommand
import arena.command.PlayAnimationCommand
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import sound.SoundNames
import util.WeightedRandom
import command.ExitCommand
import geom.Direction
import grandpa.Grandpa
import grandpa.GrandpaBase
import app.util.IdSource
import village.human.ServerRequestFactory
import spot.Spot.SpotKind

class CouplePhotoActivity(val grandpa: Grandpa, val grandma: GrandmaActor) :
    VillageSceneBase(grandpa, grandma) {
    /**
     * Shared activity key: both scripts compare actor activities against this string, and it also
     * prefixes the start and fatality animations.
     */
    val animPrefix = "photo"
    /**
     * Either 1 or 2 after `randomize`; the tasks pass it on as a direction index.
     */
    var poseVariant = 2
      private set
    private var place: SpotKind = SpotKind.ABOVE_ROAD
    /**
     * Drawn once per instance; the round at which `halfCount` reaches it ends the session for both
     * actors.
     */
    private val shootDelay = IdSource.nextInt(10, 20)
    private var fatalityPlayed = false

    override fun name(): String = animPrefix

    /** The sides are the scene's photo tasks. */
    override fun sideScript(role: ScriptArenaActor): ScriptArenaActor =
        part(role, if (role is GrandpaRole) GrandpaPhotoTask() else GrandmaPhotoTask())

    /**
     * Start offset for the chosen place, for example 51 for TREE; any kind not listed falls back
     * to 0.
     */
    private fun placeOffset(): Int = when (place) {
        SpotKind.ABOVE_ROAD -> 0
        SpotKind.TREE -> 51
        else -> 0
    }

    /**
     * Must run before the tasks are created, because their `init` blocks read `poseVariant` and
     * `place` only once.
     */
    fun randomize() {
        poseVariant = if (IdSource.nextBoolean()) 1 else 2
        place = WeightedRandom(
            *arrayOf(
                0.5f to SpotKind.ABOVE_ROAD,
                0.4f to SpotKind.TREE
            )
        ).pick()
    }

    /**
     * Writes the same NaN value that the flash-off path writes.
     */
    override fun onStop() {
        grandpa.scale = Float.NaN
        grandma.scale = Float.NaN
    }

    private var pausing = false
    /**
     * Plays the shot animation and listens for its "flash_on" and "flash_off" events, setting both
     * actors' scale to 1f while the flash is on and back to NaN when it goes off; grandma copies
     * grandpa's value so they stay in step.
     */
    inner class FlashAnimScript(private val animName: String) :
        PlayAnimationCommand(animName) {
        init {
            onEvent = { name: String -> onFlashEvent(name) }
        }
        private fun onFlashEvent(name: String) {
            if (name == "flash_on") setFlash(true)
            if (name == "flash_off") setFlash(false)
        }
        private var isFlash by Delegation.observable(false) { value ->
            applyFlash(value)
        }
        @JvmName("switchFlash")
        private fun setFlash(value: Boolean) {
            isFlash = value
        }
        private fun applyFlash(value: Boolean) {
            grandpa.scale = if (value) 1f else Float.NaN
            grandma.scale = grandpa.scale
        }
    }

    /**
     * These three are assigned in `onCounterEven`. `pauseAnimName` is assigned only when `pausing`
     * is true, and it is read only under that same flag.
     */
    private lateinit var pauseAnimName: String
    private lateinit var shootAnimName: String
    private lateinit var poseAnimName: String

    /**
     * Acts only on an odd counter and leaves it even for grandma's turn. Round 0 plays the start
     * clip. Once `shootDelay` is reached, a callback plays the end and sweat clips and then
     * releases the actor. Otherwise grandpa may pause and then shoots with flash.
     */
    override fun runFirst(s: ScriptArenaActor) {
        require(s is GrandpaBase)
        if (counter % 2 == 0) return
        counter++

        if (halfCount == 0) {
            s.addCommand(BarrierCommand())
            s.addPlay("$animPrefix/start")
            return
        }
        if (halfCount >= shootDelay) {
            s.addCommand(BarrierCommand())
            s.addCallback {
                s.addPlay("photo/end")
                s.addPlay(SoundNames.pick(sweatNames))
                s.arenaActor.exitActivity()
                s.extractAI()
            }
            return
        }
        if(pausing) {
            s.addCommand(BarrierCommand())
            s.addPlay(pauseAnimName)
        }
        s.addCommand(BarrierCommand())
        s.addCommand(FlashAnimScript(shootAnimName))
    }

    /**
     * Mirror of grandpa's turn on an even counter. On round 0 it only queues a barrier, and at the
     * end it plays the full happy-dance sequence before leaving.
     */
    override fun runSecond(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        if (counter % 2 != 0) return
        counter++

        if (halfCount == 0) {
            s.addCommand(BarrierCommand())
            return
        }
        if (halfCount >= shootDelay) {
            s.addCommand(BarrierCommand())
            s.playAnimation("dance/happy/start")
            s.playAnimation("dance/happy/default")
            s.playAnimation("dance/happy/end")
            s.addCallback {
                s.arenaActor.exitActivity()
                s.extractAI()
            }
            return
        }
        if(pausing) {
            s.addCommand(BarrierCommand())
            s.playAnimation(pauseAnimName)
        }
        s.addCommand(BarrierCommand())
        s.playAnimation(poseAnimName)
    }

    /**
     * Because of `halfCount > 1`, the first rounds never pause; after that the chance is 50%. The
     * fatality clip replaces both the shot and the pose at most once per activity, with a 10%
     * chance each round until it fires.
     */
    override fun onCounterEven() {
        pausing = halfCount > 1 && IdSource.nextFloat() < 0.5f
        var pauseIndex = -1
        if(pausing) {
            pauseIndex = IdSource.nextInt(pauseNames.size)
            pauseAnimName = pauseNames[pauseIndex]
        }
        shootAnimName = SoundNames.pick(poseNames)
        poseAnimName = SoundNames.pick(poseNames)
        // pause 3 is followed by pose 3 or 4
        if(pauseIndex == 3) {
            poseAnimName = poseNames[if(IdSource.nextBoolean()) 3 else 4]
        }
        if (!fatalityPlayed && IdSource.nextFloat() < 0.1f) {
            fatalityPlayed = true
            shootAnimName = "$animPrefix/fatality"
            poseAnimName = "$animPrefix/fatality"
        }
    }

    /**
     * Places grandpa at the chosen spot offset, facing the pose variant, in a looping target.
     */
    inner class GrandpaPhotoTask : ScriptTarget() {
        init {
            setOffset(placeOffset())
            setDirection(poseVariant)
            setLoop(true)
        }

        override fun createScript(): Script = GrandpaPhotoScript(this@CouplePhotoActivity)
        inner class GrandpaPhotoScript(private val couple: CouplePhotoActivity) :
            GrandpaBase("grandpa-photo") {

            override fun onStart() {
                grandpa.enterGoingActivity()
            }

            override fun canPlayWalkAnim(baseAnim: String): Boolean = false

            // When both grandpa and `voiceController` (grandma) are in the photo activity, the script either
            // scratches its head, if it is still only heading there, or hands the interaction to
            // the activity. Otherwise it walks to a looping level target and exits.
            override fun onUpdate() {
                if (grandpa.isActivityAssigned(couple.animPrefix) &&
                    voiceController.isActivityAssigned(couple.animPrefix)
                ) {
                    if (voiceController.goingActivity == couple.animPrefix) {
                        playAnimation("mini_scene/scratch_head")
                        return
                    }
                    addCallback { playSitAndFinish(this, couple) }
                    return
                }
                val target = IdleTarget()
                target.setLoop(true)
                addScript(ServerRequestFactory(target))
                addCommand(ExitCommand())
            }

            private fun playSitAndFinish(a: GrandpaPhotoScript, activity: CouplePhotoActivity) {
                activity.attach(a)
            }
        }
    }

    /**
     * Grandma's distance is 200 times `Direction.xFactor(poseVariant)`, which ties it to the same
     * variant that sets her facing.
     */
    inner class GrandmaPhotoTask : ScriptTarget() {
        init {
            setDirection(Direction.fromIndex(poseVariant))
            setOffset(placeOffset())
            setDistance(Direction.xFactor(poseVariant) * 200f)
            setLoop(true)
        }

        override fun createScript(): Script = GrandmaPhotoScript(this@CouplePhotoActivity)
        inner class GrandmaPhotoScript(private val couple: CouplePhotoActivity) :
            GrandmaScript("grandma-photo") {

            override fun onStart() {
                grandma.enterGoingActivity()
            }

            override fun canInterrupt(baseAnim: String): Boolean = false

            // While both actors are in the photo activity, she idles only when grandpa's
            // `goingActivity2` is the photo key; otherwise this update does nothing. If either
            // actor has left the activity, she walks to a looping level target and exits.
            override fun onUpdate() {
                if (grandma.isActivityAssigned(couple.animPrefix) &&
                    couple.grandpa.isActivityAssigned(couple.animPrefix)
                ) {
                    if (couple.grandpa.goingActivity == couple.animPrefix) {
                        playAnimation("idle/0")
                    }
                } else {
                    val target = IdleTarget()
                    target.setLoop(true)
                    addScript(ServerRequestFactory(target))
                    addCommand(ExitCommand())
                }
            }
        }
    }

    companion object {
        private val poseNames = AnimationNames.numbered("photo/pose_", 6, 1)
        private val pauseNames = AnimationNames.numbered("photo/pause_", 4, 1)

        private val sweatNames = arrayOf("mini_scene/sweat")
    }
}
