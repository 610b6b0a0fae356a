/*
 * Right-to-left helpers: mirror swaps the two popup sides (1 = left, 2 = right); other values stay.
 */
package f5

object RtlUtil {
    fun mirror(side: Int): Int = when (side) {
        1 -> 2
        2 -> 1
        else -> side
    }
}
