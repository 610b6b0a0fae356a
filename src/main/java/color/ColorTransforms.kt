/*
 * A new identity colour transform: a 4x5 matrix (rows r, g, b, a; four factors and an offset).
 */
package color

fun createColorTransform(): FloatArray = FloatArray(20).also {
    for (i in 0 until 4) it[i * 5 + i] = 1f
}
