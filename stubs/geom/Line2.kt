/*
 * Stand-in for the engine's 2D line from start to end: copied, lengthened, scaled, reversed and
 * intersected with another line (both taken as infinite lines).
 */
package geom

import kotlin.math.abs

class Line2(start: Vector2, end: Vector2) {
    private var start: Vector2 = start.copy()
    private var end: Vector2 = end.copy()

    fun getStart(): Vector2 = start

    fun getEnd(): Vector2 = end

    /** end - start. */
    fun getDelta(): Vector2 = end.minus(start)

    fun copy(): Line2 = Line2(start, end)

    /** Moves the end by [length] along the line; a negative length shortens it. */
    fun extend(length: Float) {
        val delta = getDelta()
        val len = delta.length()
        if (len == 0f) return
        end = end.plus(delta.times(length / len))
    }

    /** Moves the end to start + delta * [factor]. */
    fun scale(factor: Float) {
        end = start.plus(getDelta().times(factor))
    }

    fun reverse() {
        val s = start
        start = end
        end = s
    }

    /**
     * The parameter t along this line (start at 0, end at 1) where it crosses [other]; null when
     * the lines are parallel.
     */
    fun intersect(other: Line2): Float? {
        val d = getDelta()
        val e = other.getDelta()
        val denom = Geometry.cross(d, e)
        if (abs(denom) < 1e-6f) return null
        return Geometry.cross(other.start.minus(start), e) / denom
    }
}
