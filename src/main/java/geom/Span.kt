/*
 * A stretch of world x from min to max, such as the part of the village an actor sees; grow widens
 * it on both sides (narrows it for a negative amount), expand gives a widened copy.
 */
package geom

class Span(var min: Float, var max: Float) {
    fun center(): Float = (min + max) / 2f

    fun grow(amount: Float) {
        min -= amount
        max += amount
    }

    /** A copy widened by [amount] on both sides. */
    fun expand(amount: Float): Span = Span(min - amount, max + amount)

    fun contains(x: Float): Boolean = x in min..max
}
