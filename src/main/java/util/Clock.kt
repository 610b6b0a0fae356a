/*
 * The game clock's settings: the speed at which game time runs against real time, and the debug
 * mode switch.
 */
package util

import rs.core.event.ObservableValue

object Clock {
    /** Game time per real time; 1 is real time. */
    @JvmStatic
    var timeSpeed = 1f

    private val debugMode = ObservableValue(false)

    @JvmStatic
    fun getSpeedScale(): Float = timeSpeed

    /** Game time per real time, as the factor a frame's real delta is multiplied by. */
    @JvmStatic
    fun delta(): Float = timeSpeed

    /** When on, a broken state throws instead of being logged. */
    @JvmStatic
    var strictChecks = false

    /** When on, the actors' scripts log what they do. */
    private var traceEnabled = false

    @JvmStatic
    fun isTraceEnabled(): Boolean = traceEnabled

    @JvmStatic
    fun setTraceEnabled(value: Boolean) {
        traceEnabled = value
    }

    @JvmStatic
    fun getDebugMode(): ObservableValue<Boolean> = debugMode

    @JvmStatic
    val isDebug: Boolean
        get() = debugMode.value
}
