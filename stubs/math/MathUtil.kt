/*
 * Plain math helpers (stands for math.MathUtil and engine.MathUtil).
 */
package math

object MathUtil {
    /** Maps v linearly from [a, b] onto [c, d]. */
    fun map(v: Float, a: Float, b: Float, c: Float, d: Float): Float = c + (v - a) * (d - c) / (b - a)
}
