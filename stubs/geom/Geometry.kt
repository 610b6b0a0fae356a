/*
 * Stand-in for the engine's plane geometry tests.
 */
package geom

object Geometry {
    /** 2D cross product a.x * b.y - a.y * b.x. */
    fun cross(a: Vector2, b: Vector2): Float = a.data[0] * b.data[1] - a.data[1] * b.data[0]

    /**
     * True when [point] lies on the inner side of [line]: to the left of the line's direction
     * (positive cross product of the direction and start -> point).
     */
    fun isPointInside(line: Line2, point: Vector2): Boolean =
        cross(line.getDelta(), point.minus(line.getStart())) > 0f
}
