/*
 * Builds the timed command sequences for a village scene in which the grandpa feeds the dog.
 * rollVariant picks the side (variant 1 or 2) and a coin flip, and pickMode picks one of three
 * feeding modes. Those values choose the path-map spot, the facing and which animation chain
 * playFeed, playFeedScenario and the other protected helpers add to a ScriptArenaActor. Many steps
 * run later as callbacks. Those callbacks change the dog's world Z, the mouth slot and the
 * visibility of the grandpa's prop while the animations run. GrandpaGoTo, WalkToFood and WalkAway
 * place the two actors. GrandpaGoTo's script joins the activity only after the dog's own script
 * has finished.
 */
package app.cat.scene

import actions.IdleAction
import app.action.MouthItemAction
import app.action.PlayIdleAction
import app.action.ResetAction
import app.action.SlotVisibilityAction
import actions.WalkAction
import app.actor.ActionWrap
import app.pose.ActorPose
import geom.Direction
import command.ExitCommand
import app.dog.scene.DogActor
import app.dog.scene.DogChangePoseAction
import app.dog.scene.SceneScript
import app.dog.scene.dog
import app.dog.scene.setPose
import grandpa.Grandpa
import grandpa.GrandpaBase
import app.level.IdleTarget
import level.LevelModel
import geom.Vector2
import app.script.Script
import app.spine.ActivityParams
import app.util.Grid
import app.util.IdSource
import util.WeightedRandom
import arena.command.BarrierCommand
import arena.command.PlayAnimationCommand
import spot.Spot.SpotKind
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import arena.script.playSound
import rs.lib.mp.spine.SpineTrackEntry
import village.human.ServerRequestFactory

abstract class PetFeedingActivity(
    val activityId: String,
    val grandpaActor: Grandpa,
    val dogActor: DogActor,
    val levelId: SpotKind
) : VillageSceneBase(grandpaActor, dogActor) {
    /**
     * Flag that subclasses can set; the code here never reads it.
     */
    protected var isAlternate: Boolean = false

    /** The grandpa's and the dog's scripts of the scene, known before they join it. */
    fun registerGrandpaScript(s: ScriptArenaActor) = register(s)

    fun registerDogScript(s: ScriptArenaActor) = register(s)

    /**
     * Extra distance along the variant's sign that WalkToFood adds to the spot's X.
     */
    var walkOffset = 0f

    /**
     * Mode used by playFeed and playFeedScenario; subclasses would usually set it from pickMode.
     */
    protected var mode: FeedMode = FeedMode.FEED

    protected enum class FeedMode {
        FEED,
        SAUSAGE,
        SAUSAGE_PACK
    }

    /**
     * Side of the scene: 2 picks the second spot in spotIndex, and any other value picks the
     * first. It also serves as the direction passed to Direction.sign and Direction.turn.
     */
    var variant = 1
    /**
     * When set by rollVariant, the grandpa chain adds a stick-asking step and the dog chain adds a
     * one-second wait.
     */
    private var coinFlip = false

    private fun playStickAsking(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addPlay("grandpa/stick_play/asking")
        }
    }

    private fun eatBigSausage(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addCommand(PlayAnimationCommand("grandpa/eat/big_sausage_start"))
            addCallback { resetDogFollow(it) }
            addCommand(PlayAnimationCommand("grandpa/eat/big_sausage_end").apply { onUpdate = { updateBigSausageEat(w) } })
        }
    }

    /**
     * The script argument is ignored; the only effect is hiding the dog's mouth slot.
     */
    private fun resetDogFollow(script: Script) {
        dogActor.isMouthSlotVisible = false
    }

    /**
     * Runs on each update of the big_sausage_end animation. The frame is trackTime × 30,
     * truncated. For example, 0.5 gives frame 15, so the grandpa's prop shows and the mouth slot
     * hides. At frame 20 and later the two swap. checkNotNull throws if track 0 has no entry.
     */
    private fun updateBigSausageEat(w: ScriptArenaActor) {
        val track = checkNotNull(w.arenaActor.getTrack(0))
        val frame = (track.trackTime * 30).toInt()
        val faceVisible = frame < 20
        grandpaActor.prop().setVisible(faceVisible)
        dogActor.isMouthSlotVisible = !faceVisible
    }

    private fun feedGrandpa(w: ScriptArenaActor) {
        with(w) {
            if (coinFlip) {
                playStickAsking(w)
            }

            eatBigSausage(w)

            addCommand(BarrierCommand())
            // Moves the dog one unit below levelZ before the petting animation.
            addCallback { stepBackZ(this@PetFeedingActivity, it) }
            addPlay("human/pet/pet_1")
        }
    }

    private fun stepBackZ(activity: PetFeedingActivity, script: Script) {
        activity.dogActor.setWorldZ(activity.levelZ - 1f)
    }

    private fun stepForwardZ(activity: PetFeedingActivity, script: Script) {
        activity.dogActor.setWorldZ(activity.levelZ + 1f)
    }

    private fun resetZ(activity: PetFeedingActivity, script: Script) {
        activity.dogActor.setWorldZ(activity.levelZ)
    }

    /**
     * The callback is queued after the turn animation, so the hand-over happens once that point in
     * the script is reached.
     */
    private fun eatOneSausage(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addPlay("grandpa/eat/one_sosiska_turn")
            addCallback { handOverSausage(w, this@PetFeedingActivity, it) }
        }
    }

    /**
     * Puts the sausage in the dog's mouth, turns the dog to face the opposite way, and adds an
     * IdleTarget wrapper with the run gait so the dog runs off.
     */
    private fun handOverSausage(w: ScriptArenaActor, activity: PetFeedingActivity, script: Script) {
        w.addCommand(MouthItemAction("mouth", "sosiska"))
        activity.dogActor.mouthItem = DogActor.BoneType.SAUSAGE
        activity.dogActor.setDirection(Direction.turn(activity.dogActor.direction))
        activity.dogActor.resetAnimation()
        with(w) {
            addScript(ActionWrap(IdleTarget()).apply { setGait("run") })
        }
    }

    private fun dogWinEat(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addPlay("grandpa/eat/dog_win")
            addCallback { runDogAside(this@PetFeedingActivity, w, it) }
        }
    }

    /**
     * Turns the dog and shifts it 180 units along its new facing. It then adds a run toward the
     * off-screen X on that side, keeping the dog's current Z.
     */
    private fun runDogAside(activity: PetFeedingActivity, w: ScriptArenaActor, script: Script) {
        activity.dogActor.setDirection(Direction.turn(activity.dogActor.direction))
        activity.dogActor.resetAnimation()
        activity.dogActor.setWorldX(activity.dogActor.worldX + Direction.sign(activity.dogActor.direction) * 180f)
        w.addCommand(SausageChainRun(activity.dogActor, Vector2(activity.dogActor.offscreenX(activity.dogActor.direction), activity.dogActor.worldZ)))
    }

    /**
     * A walk that loops the sausage-chain animation on spine track 3 for as long as the walk
     * lasts. The target is relative: the destination minus path point 0.
     */
    private class SausageChainRun(private val dog: DogActor, dst: Vector2) : WalkAction(0, dst.minus(dog.nav.getNode(0).position)) {
        private var chainEntry: SpineTrackEntry? = null

        override fun onFinish() {
            super.onFinish()
            // Replaces the looping track-3 animation with a one-shot off animation so the chain
            // does not keep playing after the walk.
            dog.spineObject.state.setAnimation(3, "run/tracks/sausage_chain_off", false)
        }

        override fun start() {
            dog.gaitName = "run"
            chainEntry =
                spine.setAnimation(3, "run/tracks/sausage_chain", true)
            super.start()
        }
    }

    private fun waitSecond(w: ScriptArenaActor) {
        w.addCommand(BarrierCommand())
        w.addDelay(1000L)
    }

    private fun dogEatSausage(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addPlay("dog/eat/sosiska")
            addCallback { restoreGrandpa(this@PetFeedingActivity, it) }
            addCommand(SlotVisibilityAction(false))
        }
    }

    private fun restoreGrandpa(activity: PetFeedingActivity, script: Script) {
        // The X of propOffset is mirrored by the variant's sign, and the Z is not. For sign s the
        // shift is (75·s, 15) from the grandpa's world XZ. The prop then becomes visible again
        // after start hid it.
        val delta = Vector2(Direction.sign(activity.variant) * propOffset.toArray()[0], propOffset.toArray()[1])
        activity.grandpaActor.prop().setWorldPositionXZ(activity.grandpaActor.getWorldPositionXZ().add(delta))
        activity.grandpaActor.prop().setVisible(true)
    }

    private fun feedDog(w: ScriptArenaActor) {
        with(w) {
            if (coinFlip) {
                waitSecond(w)
            }
            dogEatSausage(w)
            addCommand(BarrierCommand())
            addPlay("dog/stick_play/pet_1")
        }
    }

    private fun dogEatSosiskis(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addCommand(SlotVisibilityAction(false))
            addPlay("dog/eat/sosiskis")
        }
    }

    private fun dogEatSosiskisTwo(w: ScriptArenaActor) {
        with(w) {
            addCommand(BarrierCommand())
            addCommand(SlotVisibilityAction(false))
            addPlay("dog/eat/sosiskis2")
        }
    }

    /**
     * FEED uses the grandpa chain. The two sausage modes wrap their chain between stepForwardZ
     * (levelZ + 1) and resetZ, so the dog draws in front only during that chain.
     */
    protected fun playFeed(s: ScriptArenaActor) {
        if (mode == FeedMode.FEED) {
            feedGrandpa(s)
        } else {
            s.addCallback { stepForwardZ(this, it) }
            when (mode) {
                FeedMode.SAUSAGE -> eatOneSausage(s)
                else -> dogWinEat(s)
            }
            s.addCallback { resetZ(this, it) }
        }
    }

    /**
     * Does nothing when bit 1 of the script flags is set. Otherwise it waits a second, stands the
     * actor up and walks it to WalkToFood.
     */
    protected fun idleWalk(s: SceneScript) {
        if ((s.flags and 1u) == 0u) {
            with(s) {
                addDelay(1000L)
                setPose(ActorPose.STAND)
                addCommand(PlayIdleAction("walk"))
                addScript(ActionWrap(WalkToFood()))
            }
        }
    }

    /**
     * Dog-side counterpart of playFeed, with the same three-way mode choice.
     */
    protected fun playFeedScenario(s: ScriptArenaActor) {
        when {
            mode == FeedMode.FEED -> feedDog(s)
            mode == FeedMode.SAUSAGE -> dogEatSosiskis(s)
            else -> dogEatSosiskisTwo(s)
        }
    }

    protected fun whistleDog(s: ScriptArenaActor) {
        s.addCommand(SlotVisibilityAction(false))
        // The whistle only plays when bit 1 of the flags is clear. The slot is hidden in either
        // case.
        if ((s.actionMask and 1) == 0) {
            s.addCommand(WhistleEvent("dog/whistle"))
        }
    }

    protected fun finishActivity(s: ScriptArenaActor) {
        s.addCommand(BarrierCommand())
        // Hides the slot only when the detached parent is named "grandpa". After that the activity
        // is marked dirty and a ResetAction ends the script.
        if (s.arenaActor.name == "grandpa") {
            s.addCommand(SlotVisibilityAction(false))
        }
        s.addCallback { s.arenaActor.resetActivityIfNeeded() }
        s.addCommand(ResetAction())
    }

    /**
     * Fixed path-map point per level and variant. For example, BENCH with variant 2 gives 45, and
     * BENCH with any other variant gives 25. Levels not listed give 0.
     */
    protected val spotIndex: Int
        get() = when (levelId) {
            SpotKind.ABOVE_ROAD -> when (variant) {
                2 -> 23
                else -> 1
            }

            SpotKind.TREE -> when (variant) {
                2 -> 8
                else -> 49
            }

            SpotKind.BACKYARD -> when (variant) {
                2 -> 11
                else -> 30
            }

            SpotKind.BENCH -> when (variant) {
                2 -> 45
                else -> 25
            }

            else -> 0
        }

    /**
     * Hides the grandpa's prop as soon as the scene starts; the sausage steps show it again later.
     */
    override fun onStart() {
        super.onStart()
        grandpaActor.prop().setVisible(false)
    }

    val levelInfo: LevelModel.Level
        get() = theme.level(levelId)

    /**
     * X of the path-map point chosen by spotIndex.
     */
    val spotX: Float
        get() = map.getNode(spotIndex).position.toArray()[0]

    val levelZ: Float
        get() = theme.level(levelId).z

    /** Grandpa's side is his GrandpaGoTo; the dog runs its own script. */
    override fun sideScript(role: ScriptArenaActor): ScriptArenaActor? = if (role is GrandpaRole) part(role, GrandpaGoTo()) else null

    /**
     * Sends the grandpa to spotIndex, facing variant. The depth is the level's Z minus the second
     * coordinate of that point. The constructor throws IllegalStateException if the theme has no
     * level for this spot.
     */
    inner class GrandpaGoTo : ScriptTarget() {
        init {
            if (theme.findLevel(levelInfo.id()) == null) {
                throw IllegalStateException("Unexpected level, levelId=" + levelInfo.id())
            }
            setPointIndex(spotIndex)
            setDepth(levelInfo.z - map.getNode(getPointIndex()).position.toArray()[1])
            setDirection(variant)
            setStrict(true)
        }

        override fun createScript(): GoAction {
            return GoAction()
        }

        inner class GoAction : GrandpaBase("go") {
            override fun onStart() {
                registerGrandpaScript(this)
                grandpa.prop().reset()
                arenaActor.enterGoingActivity()
            }

            override fun onIdle() {
                when {
                    // If either actor has left the activity, grandpa walks off, idles and the
                    // scene ends. If the dog's interaction already equals this activity, the
                    // scratch-head animation plays instead. Otherwise the grandpa waits for the
                    // dog's active script and joins only if the dog's activity2 still matches.
                    !arenaActor.isActivityAssigned(activityId) || !dogActor.isActivityAssigned(activityId) -> {
                        IdleTarget().let {
                            it.setStrict(true)
                            addScript(ServerRequestFactory(it))
                        }
                        addCommand(IdleAction())
                        finishScene()
                    }

                    dogActor.goingActivity == activityId ->
                        playAnimation("mini_scene/scratch_head")

                    else -> {
                        addScript(Script.AwaitScript(dogActor.getScript()))
                        addCallback {
                            if (dogActor.activity == activityId) {
                                this@PetFeedingActivity.attach(this)
                            }
                        }
                    }
                }
            }

            /**
             * Always false, so the walking animation never plays while this script moves the
             * grandpa.
             */
            override fun canPlayWalkAnim(baseAnim: String): Boolean {
                return false
            }
        }
    }

    /**
     * The X is the spot's X plus walkOffset in the variant's direction. The dog faces the opposite
     * way at one unit below the level's Z. The constructor throws if the dog's levelId is undef.
     */
    inner class WalkToFood : ScriptTarget(
        map.getNode(spotIndex).position.toArray()[0] + walkOffset * Direction.sign(
            variant
        ), levelId
    ) {
        init {
            setDirection(Direction.turn(variant))
            setStrict(true)
            setPrecise(true)
            if (dogActor.levelId == SpotKind.UNDEF) {
                throw IllegalStateException("dog.levelId is undef")
            }
            setZ(levelInfo.z - 1f)
        }
    }

    /**
     * Keeps the dog where it stands unless the check below fails. offsetX is the dog's distance
     * from a point 150 units from the spot in the variant's direction. If Grid.snap of that
     * distance does not equal the sign, the dog is sent to 200 units from the spot instead.
     */
    inner class WalkAway : ScriptTarget() {
        init {
            setX(dogActor.worldX)
            setZ(dogActor.worldZ)
            setDirection(Direction.turn(variant))
            setStrict(true)
            setPrecise(true)
            val sign = Direction.sign(variant)
            val grandpaX = spotX
            val dogX = dogActor.worldX
            val offsetX = dogX - (grandpaX + sign * 150f)
            if (Grid.snap(offsetX.toInt()) != sign) {
                setX(grandpaX + sign * 200f)
            }
        }

        override fun createScript(): Script {
            return object : SceneScript() {
                override fun onIdle() {
                    // Ends when either actor has left the activity. It keeps waiting while the
                    // grandpa's activity2 is this activity, and otherwise starts an ExitCommand.
                    if (!grandpaActor.isActivityAssigned(activityId) || !dog.isActivityAssigned(activityId)) {
                        finish()
                    } else if (grandpaActor.activity == activityId) {
                        // wait
                    } else {
                        enqueueNow(ExitCommand())
                    }
                }

                override fun onStart() {
                    registerDogScript(this)
                    // With flag bit 1 set, the sitting pose and the WalkToFood placement are
                    // applied at once. Without it, the sit is animated and the activity is entered
                    // only after that change.
                    if ((flags and 1u) != 0u) {

                        dog.applyPose(ActorPose.SIT)
                        WalkToFood().applyTo(dog)
                        dog.enterGoingActivity()
                    } else {
                        addCommand(DogChangePoseAction(ActorPose.SIT))
                        addCallback {
                            dog.enterGoingActivity()
                        }
                    }
                }

                override fun onFinish() {
                    dog.resetActivityIfNeeded()
                }
            }
        }
    }

    /**
     * All three modes carry the same weight.
     */
    protected fun pickMode(): FeedMode {
        val probabilities = arrayOf(
            0.5f to FeedMode.FEED,
            0.5f to FeedMode.SAUSAGE,
            0.5f to FeedMode.SAUSAGE_PACK
        )

        val wp = WeightedRandom(*probabilities)
        return wp.pick()
    }

    /**
     * Sets variant to 1 or 2 from nextBoolean and sets coinFlip when nextFloat is below 0.5. Both
     * values come from the shared IdSource.
     */
    fun rollVariant() {
        variant = when {
            IdSource.nextBoolean() -> 1
            else -> 2
        }
        coinFlip = IdSource.nextFloat() < 0.5f
    }

    /**
     * Plays the double-whistle sound at volume 1.5 when the animation fires an event named "snd";
     * other events are ignored.
     */
    inner class WhistleEvent(animName: String) : PlayAnimationCommand(animName) {
        init {
            onEvent = { playWhistle(this, it) }
        }

        private fun playWhistle(event: WhistleEvent, name: String) {
            if (name == "snd") {
                playSound(
                    event.arenaActor.arenaActor.getLandscape(),
                    "village/whistle_double.ogg",
                    volume = 1.5f
                )
            }
        }

    }

    companion object {
        private val propOffset = Vector2(75f, 15f)
    }
}
