/*
 * Runs grandpa's mowing scene as a queue of script commands. updateMowing decides what to queue
 * next. BeginLineAction stores the start of a mowing line in prevPosition, and MowAction stores
 * the start of each mowing stretch in lastPosition. MowAction loops "mow/mow", plays a mowing
 * sound each time its track listener reports type 3, and moves the actor through inertia at the
 * speed given by mowSpeed. It finishes once the actor has covered its distance. setMower adds the
 * "mower" landscape item or removes it, and ShowMowerAction calls it from the queue.
 */
package grandpa

import actions.CrowdAction
import actions.FinishAction
import actions.IdleAction
import actions.WalkAction
import app.util.AnimationNames
import app.script.addCommandTo
import app.spine.ActivityParams
import arena.command.PlayAnimationCommand
import arena.command.ScriptCommand
import arena.script.EventBus
import command.DelayAction
import geom.Vector2
import rs.core.MpLogger
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundNames
import geom.Direction
import village.human.TrackAction
import kotlin.math.abs
import kotlin.math.sqrt

class MowScene : GrandpaBase("grandpa_mow"), EventBus.EventListener<EventBus.Event> {
    private var mowerOn = false
    private var finished = false
    /**
     * x is compared against the actor's position in MowAction.update to measure how far one
     * MowAction has gone.
     */
    private var lastPosition = Vector2(0f, 0f)
    /**
     * x is compared against the actor's position in updateMowing to decide when a line is long
     * enough to turn.
     */
    private var prevPosition = Vector2(0f, 0f)

    override fun isMowingAvailable(): Boolean {
        // Mowing needs the landscape to be available and the season to be "summer" or "autumn";
        // any other season string disables it.
        return landscape.isInitialised && (season == "summer" || season == "autumn")
    }

    override fun doStart() {
        stage = 1
        // From here on, the spine actor's speed comes from mowSpeed, which gives movement only
        // during part of the "mow/mow" cycle.
        grandpa.speedFunction = { aniName: String, bTime: Float -> this.mowSpeed(aniName, bTime) }
        // The speed is uniform in [0.4, 0.6).
        val speed = 0.4f + random.nextFloat() * 0.2f
        // The sum of two unit vectors is not itself a unit vector, so the target's length is the
        // sum's length times speed.
        val target = Vector2(1f, 0f).rotate(52f).normalize().add(Vector2(1f, 0f).rotate(2f).normalize()).mul(speed)

        if (stage == 1) {
            addCommand(GoOutsideCommand())
            addCommand(WalkAction(2, target))
            stage = 1
            return
        }

        // About one start in five, but only while MpLogger.rd is false, queues the
        // forgot-something sequence before mowing.
        if (random.nextInt(5) == 0 && !MpLogger.rd) {
            addMowSequence()
        }
        addCommandTo(ShowMowerAction(true))
        grandpa.resetAnimation()
        val command = WalkAction(2, Vector2(target))
        addCommandTo(command)
    }

    override fun updateMowing() {
        val anim = listOf("mow/mow")
        val nowMowing = anim.contains(grandpa.getFirstTrackName())
        // Either condition ends the scene, even in the middle of a line.
        val wantToStop = finished || grandpa.getAngleAtFirstTrack() > 180
        if (wantToStop) {
            addCommandTo(PlayAnimationCommand("mow/mow_finish2"))
            addCommandTo(ShowMowerAction(true))
            addCommandTo(FinishAction(2))
            addCommandTo(IdleAction())
            addCommandTo(createGoHomeCommand())
            // The finish commands are queued first, then the scene is ended.
            finishScene()
            return
        }

        // The chance of a sweat break grows as energy falls. For example, energy 0.75 gives
        // sqrt(0.25) = 0.5, and energy 1 gives 0. If energy were above 1, sqrt would return NaN
        // and the comparison would always be false.
        val p = sqrt((1 - grandpaState.energy).toDouble()).toFloat()
        val needSweat = random.nextFloat() < p && !MpLogger.rd

        // This runs when mowing is not yet under way. A sweat break splits the usual 150 units
        // into two MowAction(75) parts, so the distance is the same either way.
        if (!nowMowing) {
            addCommandTo(ShowMowerAction(false))
            addCommandTo(PlayAnimationCommand("mow/mow_start2"))
            addCommandTo(BeginLineAction())
            if (needSweat) {
                addCommandTo(MowAction(75))
                addCommandTo(PlayAnimationCommand("mow/mow_sweat"))
                addCommandTo(MowAction(75))
            } else {
                addCommandTo(MowAction(150))
            }
            return
        }

        // This is how far the actor has moved along x since the current line began.
        val dx = actor.worldX - prevPosition.toArray()[0]

        // 250 / 2 is integer division, giving 125. A line longer than 125 units in direction 2
        // switches to track 1 and starts a new line.
        if (this.actor.direction == 2 && abs(dx) > 250 / 2) {
            if (needSweat) addCommandTo(PlayAnimationCommand("mow/mow_sweat"))
            addCommandTo(TrackAction(1))
            addCommandTo(BeginLineAction())
            addCommandTo(MowAction(150))
            return
        }

        // In direction 1 the same rule switches to track 2.
        if (this.actor.direction == 1 && abs(dx) > 250 / 2) {
            if (needSweat) addCommandTo(PlayAnimationCommand("mow/mow_sweat"))
            addCommandTo(TrackAction(2))
            addCommandTo(BeginLineAction())
            addCommandTo(MowAction(150))
            return
        }

        if (needSweat) {
            addCommandTo(MowAction(75))
            addCommandTo(PlayAnimationCommand("mow/mow_sweat"))
            addCommandTo(MowAction(75))
            return
        }

        addCommandTo(MowAction(150))
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // A short 0.1 s blend applies after the finish animation, and there is no blend into the
        // start animation.
        if (listOf("mow/mow_finish2").contains(cur)) return 0.1f
        if (listOf("mow/mow_start2").contains(next)) return 0f

        return super.getTransitionTime(cur, next)
    }

    private fun addMowSequence() {
        grandpa.resetAnimation()
        // The stretch is added only when grandpa's state is available and the landscape has no
        // mower.
        if (grandpaState.isAvailable() && !landscape.hasMower()) {
            addCommandTo(Stretch())
        }
        addCommandTo(CrowdAction())
        addCommandTo(PlayAnimationCommand("mini_scene/forgot_something"))
        addCommandTo(TrackAction(1))
        addCommandTo(IdleAction())
        addCommandTo(createGoHomeCommand())
        // The delay of 1000 is the last command in this queued sequence.
        addCommandTo(DelayAction(1000))
    }

    /** Asked to wind up, he stops mowing (mid-line too), finishes and goes home. */
    override fun requestExit(): Boolean {
        finished = true
        return true
    }

    // Events are ignored by this scene.
    override fun onEvent(event: EventBus.Event) {
    }

    private fun setMower(isOn: Boolean) {
        mowerOn = isOn
        if (isOn) {
            val rotation = -162f
            val offset = Vector2(-30f, 90f).rotate(rotation)
            // The mower's offset is (-30, 90) rotated by -162, and 162 is passed as the item's
            // last argument.
            this.landscape.addItem(1, 1, "mower", null, 0f, -1f, offset, Vector2(0f), 0f, 162f)
        } else {
            this.landscape.removeItem("mower")
        }
    }

    override fun onActivate() {
        super.onActivate()
        eventBus().subscribe(this)
        // Every activation begins with the mower item removed.
        setMower(false)
    }

    override fun remapAnim(walkAnim: String, isForward: Boolean): String? {
        // A forward request maps the walk and mow animations to "mow/rotation", and
        // "forgot_something" and "mow_finish2" to "rotation/0". A backward request returns null.
        // All other names are left to the parent.
        when (walkAnim) {
            "walk/0" -> {
                return if (isForward) "mow/rotation" else null
            }

            "mow/mow" -> {
                return if (isForward) "mow/rotation" else null
            }

            "mow/mow_sweat" -> {
                return if (isForward) "mow/rotation" else null
            }

            "mini_scene/forgot_something" -> {
                return if (isForward) "rotation/0" else null
            }

            "mow/mow_finish2" -> {
                return if (isForward) "rotation/0" else null
            }

            else -> {
                return super.remapAnim(walkAnim, isForward)
            }
        }
    }

    public override fun onPrepare() {
        super.onPrepare()
        grandpa.startAnimation(0, "mower/animation", false, 1f)
    }


    inner class ShowMowerAction(private val show: Boolean) : ScriptCommand() {
        override val name = "showMower"

        override val name2: String
            get() = name

        /**
         * The command finishes inside start, so the next queued command runs at once.
         */
        public override fun start() {
            setMower(show)
            finish()
        }
    }


    inner class BeginLineAction : ScriptCommand() {
        override val name = "beginLine"

        override val name2: String
            get() = name

        public override fun start() {
            // The current position becomes the reference that updateMowing measures the line from.
            prevPosition = getPositionXZ()
            finish()
        }
    }


    // Moves only during one part of the looping mow cycle.
    private fun mowSpeed(aniName: String, x: Float): Float {
        // checkNotNull throws IllegalStateException when track 0 has no current entry.
        val entry = checkNotNull(spineObject.state.getCurrent(0))
        // This gives the position within the looping cycle. For example, trackTime 3.7 over
        // duration 1.0 gives 0.7, which is inside the window, so the speed is 0.44.
        val time = (entry.trackTime / entry.trackDuration) % 1
        if (aniName == "mow/mow") {
            return if (time in 0.59574467f..0.85106385f) {
                0.44000003f
            } else {
                0f
            }
        }
        // Every other animation name gets NaN.
        return Float.NaN
    }

    inner class MowAction(private val count: Int) : ScriptCommand() {
        /**
         * count is the horizontal distance at which this action finishes.
         */
        override val name = "mows(" + count + ")"

        override val name2: String
            get() = name

        public override fun start() {
            lastPosition = getPositionXZ()

            // "mow/mow" loops on track 0 with no mix, so the cycle fraction used by mowSpeed
            // starts fresh.
            val track0 = trackQueue.play(0, ActivityParams("mow/mow", true, mixDuration = 0f))

            // One sound plays at start, and the listener plays another, picked at random, each
            // time it gets event type 3.
            gameContext.playSound(
                SoundNames.pick(mowSounds) + ".ogg",
                volume = 1f,
            )

            checkNotNull(track0).listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, _: String ->
                if (type == 3) {
                    gameContext.playSound(
                        SoundNames.pick(mowSounds) + ".ogg",
                        volume = 1f
                    )
                }
            }
        }

        override fun update(dt: Float) {
            val direction = Direction.toIndex(this@MowScene.direction)
            var speedX = grandpa.getCurrentAnimationSpeed()

            // With a speed factor of 0 or less, a fixed damping of 6 slows the actor. While
            // moving, it uses the inertia's own damping.
            var damping = 6f
            if (speedX > 0) {
                damping = inertia.damping
            }
            // The facing index multiplied by the speed gives a signed x velocity; y is always 0.
            inertia.apply(Vector2((direction * speedX), 0f), damping, dt)
            val dx = abs(spine.worldX - lastPosition.toArray()[0])
            // For example, with count 150, starting at x = 100, the action finishes once |x − 100|
            // ≥ 150, or earlier if the scene is finished or turned more than 180.
            if (finished || grandpa.getAngleAtFirstTrack() > 180 || dx >= count) {
                finish()
            }
        }
    }

    companion object {
        /**
         * These are the names SoundNames.pick chooses from; ".ogg" is added when a sound is
         * played.
         */
        private val mowSounds = AnimationNames.numbered("mow_", 5, 1)
    }
}
