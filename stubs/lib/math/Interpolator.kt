/*
 * Stand-in for the engine library's piecewise-linear interpolator: points (x, value) sorted by x;
 * interpolate(x) is linear between neighbours and holds the end values outside them.
 */
package lib.math

class InterpolatorPoint<T : Number>(val x: Float, val value: T)

open class Interpolator<T : Number>(private val points: Array<InterpolatorPoint<T>>) {
    fun interpolate(x: Float): Float {
        val first = points.first()
        if (x <= first.x) return first.value.toFloat()
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (x <= b.x) return a.value.toFloat() + (x - a.x) / (b.x - a.x) * (b.value.toFloat() - a.value.toFloat())
        }
        return points.last().value.toFloat()
    }
}
