/*
 * Stand-in for the engine's scalar helpers: clamped normalising, easing between bounds, the area
 * under a linear segment, angle interpolation and a periodic wave.
 */
package math

import geom.Vector2
import kotlin.math.PI
import kotlin.math.cos

object MathConstants {
    /** Position of [v] between [min] and [max] as 0..1, clamped. */
    fun normalize(v: Float, min: Float, max: Float): Float =
        if (max == min) (if (v < min) 0f else 1f) else ((v - min) / (max - min)).coerceIn(0f, 1f)

    /** [normalize] smoothed by the smoothstep curve 3t² - 2t³. */
    fun ease(v: Float, min: Float, max: Float): Float {
        val t = normalize(v, min, max)
        return t * t * (3f - 2f * t)
    }

    /** Area under the straight segment from [a] to [b] (x along, y the value). */
    fun integrate(a: Vector2, b: Vector2): Float = (b.data[0] - a.data[0]) * (a.data[1] + b.data[1]) / 2f

    /**
     * Angle (radians) between [target] and [current] that keeps the share [keep] of the gap,
     * going the short way round: keep 0 gives target, 1 gives current.
     */
    fun interpolateAngle(target: Float, current: Float, keep: Float): Float {
        val twoPi = (2 * PI).toFloat()
        var gap = (current - target) % twoPi
        if (gap > PI) gap -= twoPi
        if (gap < -PI) gap += twoPi
        return target + gap * keep
    }

    /** Wave of period [period] at [t] that swings between 1 - [depth] and 1. */
    fun wave(t: Float, period: Float, depth: Float): Float =
        1f - depth * (0.5f - 0.5f * cos(2 * PI.toFloat() * t / period))
}
