/*
 * Stand-in for the engine's accelerometer: it listens only while both running and enabled, and
 * onShake fires when a shake is fed in; the stand-in reads no sensor.
 */
package sensor

import rs.core.event.Signal

class AccelerometerController {
    val onShake = Signal<Any?>()
    var isRunning = false
        private set
    var isEnabled = false
        private set

    val isListening: Boolean
        get() = isRunning && isEnabled

    fun setRunning(value: Boolean) {
        isRunning = value
    }

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    fun shake() {
        if (isListening) onShake.dispatch(null)
    }
}
