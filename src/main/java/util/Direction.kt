/*
 * Facing directions of actors: 1 is left, 2 is right (the default facing). Gives the x sign of a
 * direction, flips it (also used for legs 1 and 2; other values stay), names it and picks one.
 */
package util

import kotlin.random.Random

object Direction {
    const val LEFT = 1
    const val RIGHT = 2

    @JvmStatic
    fun sign(direction: Int): Float = if (direction == LEFT) -1f else 1f

    @JvmStatic
    fun flip(value: Int): Int = when (value) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> value
    }

    @JvmStatic
    fun opposite(direction: Int): Int = flip(direction)

    @JvmStatic
    fun toName(direction: Int): String = if (direction == LEFT) "left" else "right"

    @JvmStatic
    fun random(random: Random = Random): Int = if (random.nextBoolean()) LEFT else RIGHT
}
