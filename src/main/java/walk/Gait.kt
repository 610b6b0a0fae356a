/*
 * A way of moving (walk, run, ...): its animation prefix or replacement name, time scale, speed,
 * the leg and phase a walk starts and ends on, and whether turning and stopping are allowed.
 * Time scale and speed stay NaN until set, so SpineActor falls back to its own defaults.
 * An animal's gait may also carry its pose, the speed range per leg, the step length and a handler
 * that the walk tells when a walk on this gait starts and ends (to play overlay tracks or listen
 * for steps).
 */
package walk

import app.pose.ActorPose
import app.spine.GaitPhase
import app.spine.LegSelector
import command.Command
import rs.lib.mp.spine.SpineTrackEntry

open class Gait(private val name: String) {
    /** Told by the walk when it starts on this gait (with the walk track and leg) and when it ends. */
    open class GaitHandler {
        open fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {}
        open fun onFinish() {}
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
    fun getTimeScale(): Float = timeScale
    fun setTimeScale(value: Float) { timeScale = value }
    fun getSpeed(): Float = speed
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
    fun getAnimationName(): String? = animationName
    fun setAnimationName(value: String?) { animationName = value }
    fun getPrefix(): String? = prefix
    fun setPrefix(value: String?) { prefix = value }

    var handler: GaitHandler? = null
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
}
