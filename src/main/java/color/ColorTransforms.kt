/*
 * A new identity colour transform: a 4x5 matrix (rows r, g, b, a; four factors and an offset),
 * and copying one transform into another.
 */
package color

fun createColorTransform(): FloatArray = FloatArray(20).also {
    for (i in 0 until 4) it[i * 5 + i] = 1f
}

/** Helpers for colour transforms held in float arrays. */
object ColorTransforms {
    /** Copies the values of [src] into [dst], as many as both hold. */
    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst, 0, 0, minOf(src.size, dst.size))
    }
}
