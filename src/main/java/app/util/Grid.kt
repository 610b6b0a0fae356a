/*
 * Snaps a distance to a step of the grid: -1, 0 or 1, the side it lies on.
 */
package app.util

object Grid {
    fun snap(value: Int): Float = Integer.signum(value).toFloat()
}
