/*
 * Stand-in for the engine's easing: a curve over 0..1, and linear fades over a time span.
 */
package easing

interface Easing {
    fun ease(t: Float): Float

    companion object {
        /** 0 before [start], 1 after [end], linear between. */
        fun fadeIn(start: Float, end: Float, t: Float): Float =
            if (end <= start) (if (t < start) 0f else 1f) else ((t - start) / (end - start)).coerceIn(0f, 1f)

        /** 1 before [start], 0 after [end], linear between. */
        fun fadeOut(t: Float, end: Float, start: Float): Float = 1f - fadeIn(start, end, t)
    }
}
