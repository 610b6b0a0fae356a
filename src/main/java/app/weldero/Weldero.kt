/*
 * Drives a weldero sprite from wind speed. A Swing simulation supplies an angle that becomes the
 * sock's rotation, and a looping MovieClipPlayer flutters the sock while the swing is active.
 * setWindSpeed updates the swing's force, amplitude and period, then the rotation and flutter.
 * Every swing change re-runs updateRotation through the listener, which dispose removes.
 */
package app.weldero

import math.MathUtil
import engine.TimeSpeed
import motion.Swing
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

class Weldero(container: Container, sockMc: MovieClip) {
    private val sockView: MovieClip
    private var windSpeed = 0f
    private val sway: Swing
    private val sockFlutter: MovieClipPlayer
    private val swayListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateRotation()
        }
    }

    init {
        sockView = sockMc
        sway = Swing()
        sway.setDamping(25f)
        sway.onChange.addListener(swayListener)
        // An existing child named sock_mc is replaced by the new clip at the same index, keeping
        // the draw order.
        val old = container.getChildByNameOrNull("sock_mc")
        if (old != null) {
            val i = container.children.indexOf(old)
            container.removeChild(old)
            container.addChildAt(sockMc, i)
            sockMc.setName("sock_mc")
        }

        sockMc.stop()
        sockFlutter = MovieClipPlayer(sockMc)
        sockFlutter.setLooping(true)
        // Frame delays are divided by TimeSpeed.factor, so the flutter speeds up with game time.
        sockFlutter.setFrameDelay((20f / TimeSpeed.factor).toInt())
        updateSway()
        updateRotation()
        updateFlutter()
    }

    private fun updateRotation() {
        val angle = sway.angle()
        // Squares the angle, caps it at 90 and restores the sign. Angle 5 gives 42.5, so the
        // rotation is 90-42.5 = 47.5 degrees, set in radians; angle -5 gives 132.5 degrees.
        val dg = angle * angle * 1.7f
        var rotation = min(90f, dg)
        if (angle < 0) rotation = -rotation
        sockView.setRotation(((90f - rotation) * PI / 180).toFloat())
        val period = MathUtil.map(
            abs(windSpeed).coerceIn(2f, 12f),
            2f,
            12f,
            0f,
            100f
        )
        val ms = period.toInt()
        // A mapped delay that truncates to 0 leaves the previous frame delay unchanged.
        if (ms != 0) sockFlutter.setFrameDelay((ms / TimeSpeed.factor).toInt())
        updateFlutter()
    }

    private fun updateSway() {
        val s = abs(windSpeed)
        sway.setForce(windSpeed)
        // Wind 10 or -10 gives amplitude 2 and a period range of 0.375 to 1.5; only the force
        // keeps the sign.
        val amplitude = s / 5f
        sway.setAmplitude(amplitude)
        val preferredPeriod = abs((s + 5) / 10)
        sway.setPeriod(Swing.Range(preferredPeriod / 4, preferredPeriod))
    }

    private fun updateFlutter() {
        val active = sway.isActive()
        sockFlutter.setPlaying(active)
    }

    fun dispose() {
        sway.onChange.removeListener(swayListener)
        sway.dispose()
        sockFlutter.dispose()
    }

    fun setSwayEnabled(value: Boolean) {
        sway.setEnabled(value)
        updateFlutter()
    }

    fun setWindSpeed(value: Float) {
        if (value.isNaN()) {
            severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        if (windSpeed == value) return
        windSpeed = value
        updateSway()
        updateRotation()
    }
}
