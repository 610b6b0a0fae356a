/*
 * Stand-in for the engine's facing direction helpers. A direction is an Int: 1 = left, 2 = right
 * (0 = none where callers keep one). Callers use several names for the same operation; each is
 * kept here as a one-line alias.
 */
package geom

import kotlin.random.Random

object Direction {
    private const val LEFT = 1
    private const val RIGHT = 2

    fun random(): Int = if (Random.nextBoolean()) LEFT else RIGHT

    fun defaultDirection(): Int = RIGHT

    /** -1 for left, 1 for right, 0 for none. */
    fun sign(direction: Int): Float = when (direction) {
        LEFT -> -1f
        RIGHT -> 1f
        else -> 0f
    }

    fun toSign(direction: Int): Float = sign(direction)
    fun xFactor(direction: Int): Float = sign(direction)
    fun scaleFor(direction: Int): Float = sign(direction)

    /** The sign as an Int: -1, 1 or 0. */
    fun toIndex(direction: Int): Int = sign(direction).toInt()

    /** Left for a negative value, right otherwise. */
    fun fromSign(value: Float): Int = if (value < 0f) LEFT else RIGHT

    /** 2 gives right; any other value gives left. */
    fun fromIndex(index: Int): Int = if (index == RIGHT) RIGHT else LEFT

    /** The other direction; none stays none. */
    fun flip(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> direction
    }

    fun opposite(direction: Int): Int = flip(direction)
    fun reverse(direction: Int): Int = flip(direction)
    fun turn(direction: Int): Int = flip(direction)
    fun next(direction: Int): Int = flip(direction)

    /** The screen side a direction faces: the same number. */
    fun toSide(direction: Int): Int = direction
    fun of(direction: Int): Int = direction

    fun toName(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        else -> "none"
    }

    fun nameOf(direction: Int): String = toName(direction)
}

/** Unit vector along x in which a direction faces (zero for none). */
fun directionOf(direction: Int): Vector2 = Vector2(Direction.sign(direction), 0f)
