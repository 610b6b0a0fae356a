/*
 * A stretch of world x from min to max, such as the part of the village an actor sees; grow widens
 * it on both sides (narrows it for a negative amount).
 */
package geom

class Span(var min: Float, var max: Float) {
    fun center(): Float = (min + max) / 2f

    fun grow(amount: Float) {
        min -= amount
        max += amount
    }
}
