/*
 * Plays one or more spine animations on a single track through the actor's track queue. It listens
 * to the first entry for events to play sounds, forward events and run callbacks. The command
 * finishes when the track completes, when a stop condition holds at a loop boundary, or by
 * auto-finish. Pseudo-Z is refreshed each update and reset on finish when the script is finishing
 * (ScriptArenaActor.finishing) or usePseudoZ is set.
 */
package arena.command

import app.spine.ActivityParams
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import sound.Sound

open class PlayAnimationCommand : ScriptCommand {

    lateinit var animations: List<String>

    var trackIndex = 0
        protected set
    var queue = false
    var loop = false
    var anchor: Vector2? = null
    var mirror = false
    var onStart: ((SpineTrackEntry) -> Unit)? = null
    var onUpdate: (() -> Unit)? = null
    var onEvent: ((String) -> Unit)? = null
    var stopCondition: (() -> Boolean)? = null
    var sound: Sound? = null
    var sounds: Array<Sound>? = null
    var usePseudoZ = false
    var currentEntry: SpineTrackEntry? = null
        private set


    constructor(animations: List<String>, queue: Boolean, loop: Boolean) : this() {
        this.animations = animations
        this.queue = queue
        this.loop = loop
    }

    constructor() {
        // Every constructor goes through this one, so each instance starts with setActive(false).
        setActive(false)
    }

    constructor(trackIndex: Int, animName: String, loop: Boolean, queue: Boolean) : this(
        listOf(
            animName
        ), queue, loop
    ) {
        this.trackIndex = trackIndex
    }


    constructor(animName: String, queue: Boolean, loop: Boolean) : this(listOf(animName), queue, loop)

    constructor(animName: String, queue: Boolean) : this(listOf(animName), queue, false)


    constructor(animName: String) : this(listOf(animName), false, false)

    fun complete() {
        // onComplete runs before finish, so subclasses see the command still unfinished.
        onComplete()
        finish()
    }

    protected open fun onComplete() {

    }

    var startDelay = Float.NaN
    var duration = Float.NaN
    var speed = 1.0f
    var mixDuration = Float.NaN

    var holdLast = false

    override fun finish() {
        super.finish()
        // Uses the same condition as update, so a pseudo-Z set during play is reset to NaN.
        if (arenaActor.finishing || usePseudoZ) {
            spine.setPseudoZ(Float.NaN)
        }
        currentEntry = null
    }

    override val name: String
        get() = "playAnimation([" + animations.joinToString(",") + "], queue=" + queue + ", loop=" + loop + ")"

    override fun start() {
        require(!animations.isEmpty())
        // Looping is allowed only for a single animation; with several, the queued ones would
        // never play after a looping first one.
        require(animations.size == 1 || !loop) { "loop is not supported for multiple animations" }
        currentEntry = arenaActor.trackQueue.play(
            trackIndex,
            ActivityParams(animations[0], loop, queue, mirror, startDelay = startDelay, mixDuration = mixDuration, timeScale = duration, holdLast = holdLast)
        )
        currentEntry?.let {
            onStart?.invoke(it)
            // The listener is attached only to the first entry, so events from the animations
            // queued afterwards are not handled here.
            it.setListener { state, eventType, trackEntry, event -> handleEvent(this, it, state, eventType, trackEntry, event) }
        }
        for (i in 1 until animations.size) {
            // Later animations are always queued behind the first on the same track, whatever the
            // queue flag says.
            arenaActor.trackQueue.play(trackIndex, ActivityParams(animations[i], loop, true, timeScale = duration))
        }
        super.start()
    }

    override fun update(dt: Float) {
        preUpdate()
        onUpdate?.invoke()
        if (arenaActor.finishing || usePseudoZ) {
            spine.setPseudoZ(spine.computePseudoZ())
        }
        // Looping commands never finish here; they end through stopCondition or finish().
        if (!loop) {
            val track = spine.getTrack(trackIndex)
            if (track == null || track.isComplete) {
                finish()
            }
        }
    }

    private fun handleEvent(
        command: PlayAnimationCommand,
        entry: SpineTrackEntry,
        state: SpineAnimationState,
        eventType: Int,
        trackEntry: SpineTrackEntry,
        event: String
    ) {
        // Calls the overridable (eventType, name) hook on every event, before the onEvent lambda
        // property that receives only some events.
        command.onEvent(eventType, event)
        if (command.loop && eventType == 3) {
            // stopCondition is checked only at event type 3 on a looping command, so a stop takes
            // effect at a loop boundary.
            if (command.stopCondition?.invoke() == true) {
                entry.stop()
                command.finish()
            }
        }
        if (eventType == 5) {
            // A fixed sound wins over a random pick from sounds, and nothing plays unless the
            // event name is "snd"; the speed field sets the volume.
            val sound: Sound? = command.sound ?: command.sounds?.random()
            if (sound != null && event == "snd") {
                command.arenaActor.gameContext.playSound(sound, volume = command.speed)
            }
            command.arenaActor.propagateAnimationEvent(entry, event)
            command.onEvent?.invoke(event)
        }
        // With auto-finish on a non-looping command, event type 3 completes it, and event type 4
        // finishes it only while it does not report isStarted.
        if (command.spine.isAutoFinish() && !command.loop) {
            if (eventType == 3) {
                command.complete()
            } else if (eventType == 4 && !command.isFinished) {
                command.finish()
            }
        }
    }
}
