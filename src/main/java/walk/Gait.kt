/*
 * A way of moving (walk, run, ...): its animation prefix or replacement name, time scale, speed,
 * the leg and phase a walk starts and ends on, and whether turning and stopping are allowed.
 * Time scale and speed stay NaN until set, so SpineActor falls back to its own defaults.
 */
package walk

import app.spine.GaitPhase

class Gait(private val name: String) {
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
}
