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

    @JvmStatic
    fun getDebugMode(): ObservableValue<Boolean> = debugMode

    @JvmStatic
    val isDebug: Boolean
        get() = debugMode.value
}
