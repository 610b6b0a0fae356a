/*
 * A way of moving (walk, run, ...): its animation prefix or replacement name, time scale, speed,
 * the leg and phase a walk starts and ends on, and whether turning and stopping are allowed.
 * Time scale and speed stay NaN until set, so SpineActor falls back to its own defaults (or to
 * those of a parent gait, when one is set).
 * An animal's gait may also carry its pose, the speed range per leg, the step length, whether its
 * clip loops, and a handler that the walk tells when a walk on this gait starts (and ends) to play
 * overlay tracks or listen for steps. The cow's names for these (GaitDefinition) are kept.
 */
package walk

import app.pose.ActorPose
import app.spine.GaitPhase
import app.spine.LegSelector
import command.Command
import rs.lib.mp.spine.SpineTrackEntry

open class Gait(private val name: String) {
    /** Told by the walk when it starts on this gait, with the walk command, its track and leg. */
    interface EventHandler {
        fun onCommand(command: Command, walkTrack: SpineTrackEntry, playbackId: Int)
    }

    /** An event handler that is also told when the walk ends. */
    open class GaitHandler : EventHandler {
        open fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {}
        open fun onFinish() {}

        override fun onCommand(command: Command, walkTrack: SpineTrackEntry, playbackId: Int) = onStart(command, walkTrack, playbackId)
    }

    private var timeScale = Float.NaN
    private var speed = Float.NaN
    private var startLeg: Int? = null
    private var endLeg: Int? = null
    private var startPhase = GaitPhase.START
    private var endPhase = GaitPhase.END
    private var turnAllowed = true
    private var stopAllowed = true
    private var animationName: String? = null
    private var prefix: String? = null

    fun getName(): String = name

    /** A gait it takes its unset values from; none by default. */
    private var parent: Gait? = null

    fun setParent(value: Gait?) {
        parent = value
    }
    fun getTimeScale(): Float = if (timeScale.isNaN()) parent?.getTimeScale() ?: timeScale else timeScale
    fun setTimeScale(value: Float) { timeScale = value }
    fun getSpeed(): Float = if (speed.isNaN()) parent?.getSpeed() ?: speed else speed
    fun setSpeed(value: Float) { speed = value }
    fun getStartLeg(): Int? = startLeg
    fun setStartLeg(value: Int?) { startLeg = value }
    fun getEndLeg(): Int? = endLeg
    fun setEndLeg(value: Int?) { endLeg = value }
    fun getStartPhase(): GaitPhase = startPhase
    fun setStartPhase(value: GaitPhase) { startPhase = value }
    fun getEndPhase(): GaitPhase = endPhase
    fun setEndPhase(value: GaitPhase) { endPhase = value }
    fun isTurnAllowed(): Boolean = turnAllowed
    fun setTurnAllowed(value: Boolean) { turnAllowed = value }
    fun isStopAllowed(): Boolean = stopAllowed
    fun setStopAllowed(value: Boolean) { stopAllowed = value }
    fun getAnimationName(): String? = animationName ?: parent?.getAnimationName()
    fun setAnimationName(value: String?) { animationName = value }
    fun getPrefix(): String? = prefix
    fun setPrefix(value: String?) { prefix = value }

    var handler: EventHandler? = null
    private var looping = false
    var pose: ActorPose? = null
    var stepDuration = Float.NaN
    var minSpeed: LegSelector? = null
    var maxSpeed: LegSelector? = null

    val gaitName: String
        get() = name

    var animationPrefix: String?
        get() = prefix
        set(value) { prefix = value }

    var playbackSpeed: Float
        get() = speed
        set(value) { speed = value }

    fun setWalkAnimation(name: String) { animationName = name }
    fun setSpeedScale(value: Float) { timeScale = value }
    fun setSpeedLegs(value: LegSelector) { minSpeed = value }
    fun setPhaseLegs(value: LegSelector) { maxSpeed = value }
    fun setLooping(value: Boolean) { looping = value }
    fun setEventHandler(value: EventHandler?) { handler = value }

    /** An animal's gait may be switched off, and starts and stops within a range of distances. */
    private var enabled = true
    private var startDistance: spine.ValueRange? = null
    private var stopDistance: spine.ValueRange? = null

    fun isEnabled(): Boolean = enabled
    fun setEnabled(value: Boolean) { enabled = value }
    fun getStartDistance(): spine.ValueRange? = startDistance
    fun setStartDistance(value: spine.ValueRange) { startDistance = value }
    fun getStopDistance(): spine.ValueRange? = stopDistance
    fun setStopDistance(value: spine.ValueRange) { stopDistance = value }
}
