/*
 * Colour transforms of skeleton slots as eight floats (red, green, blue and alpha multipliers,
 * then the four offsets): one with a given alpha multiplier, a copy, and a copy tinted by a colour.
 */
package color

import geom.ColorPoint as Color

object ColorPoint {
    fun create(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** A copy of [ct] whose multipliers are scaled by the colour's channels. */
    fun tint(ct: FloatArray, color: Color): FloatArray {
        val out = ct.copyOf()
        val c = color.toArray()
        for (i in 0 until 4) out[i] *= c[i]
        return out
    }
}
