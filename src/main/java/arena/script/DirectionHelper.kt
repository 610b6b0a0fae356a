/*
 * Angles of movement (degrees, 0 = right, 90 = away from the viewer, multiples of 45) and what
 * they mean for clips: the walk variant, the idle clip name with the facing it needs, and the
 * direction signs of each axis. Facing 1 is left, 2 is right.
 */
package arena.script

import geom.Vector2

object DirectionHelper {
    /** The kind of a heading: along a screen axis, or between two. */
    enum class AngleType { STRAIGHT, DIAGONAL }

    /** The side of a walk seen from the viewer: the near (front) or far (back) one. */
    enum class Side { FRONT, BACK }

    private fun normalize(angle: Int): Int = ((angle % 360) + 360) % 360

    /** "45" for angles away from the viewer, "from_45" for angles towards them, else "0". */
    @JvmStatic
    fun getWalkVariant(angle: Int): String = when (normalize(angle)) {
        45, 135 -> "45"
        225, 315 -> "from_45"
        else -> "0"
    }

    /** The idle clip name for the angle as seen facing right, and the facing that shows it. */
    @JvmStatic
    fun getIdleDirection(angle: Int): Pair<String, Int> {
        val a = normalize(angle)
        val direction = if (a in 91..269) 1 else 2
        val mirrored = if (direction == 1) normalize(180 - a) else a
        val name = when (mirrored) {
            45 -> "45"
            315 -> "from_45"
            else -> mirrored.toString()
        }
        return Pair(name, direction)
    }

    /** Signs (-1, 0, 1) of the x and z movement at the angle. */
    @JvmStatic
    fun getDirectionVector(angle: Int): Vector2 {
        val a = normalize(angle)
        val x = when (a) { 90, 270 -> 0f; in 91..269 -> -1f; else -> 1f }
        val z = when (a) { 0, 180 -> 0f; in 1..179 -> 1f; else -> -1f }
        return Vector2(x, z)
    }

    /** Whether the angle points straight away from or towards the viewer. */
    @JvmStatic
    fun isVertical(angle: Int): Boolean = normalize(angle) == 90 || normalize(angle) == 270

    /** Whether the angle runs along a screen axis (a multiple of 90). */
    @JvmStatic
    fun isStraight(angle: Int): Boolean = normalize(angle) % 90 == 0

    /** Whether the angle runs between two axes (45, 135, 225 or 315). */
    @JvmStatic
    fun isDiagonal(angle: Int): Boolean = normalize(angle) % 90 == 45

    /** The facing an angle shows: 1 left, 2 right, 0 straight away or towards the viewer. */
    @JvmStatic
    fun getHorizontalSide(angle: Int): Int = when (normalize(angle)) {
        90, 270 -> 0
        in 91..269 -> 1
        else -> 2
    }

    /** A new heading (a multiple of 45) other than [angle], picked at random. */
    @JvmStatic
    fun dropFrequentlyAngle(angle: Int): Int = (0 until 360 step 45).filter { it != normalize(angle) }.random()
}
