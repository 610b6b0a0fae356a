/*
 * Stand-in for the engine's swing simulation: keeps its force, amplitude, period range, damping
 * and enabled state, and signals each change. With no ticker to run it, the swing rests at angle 0;
 * it counts as active while enabled with an amplitude above 0.
 */
package motion

import rs.core.event.Signal

class Swing {
    class Range(val min: Float, val max: Float)

    val onChange = Signal<Any?>()

    private var angle = 0f
    private var force = 0f
    private var amplitude = 0f
    private var period = Range(0f, 0f)
    private var damping = 0f
    private var enabled = true

    fun angle(): Float = angle

    fun isActive(): Boolean = enabled && amplitude > 0f

    fun setForce(value: Float) = change { force = value }

    fun setAmplitude(value: Float) = change { amplitude = value }

    fun setPeriod(value: Range) = change { period = value }

    fun setDamping(value: Float) = change { damping = value }

    fun setEnabled(value: Boolean) = change { enabled = value }

    fun dispose() {
        onChange.removeAll()
    }

    private fun change(set: () -> Unit) {
        set()
        onChange.dispatch(this)
    }
}
