/*
 * Maps a progress fraction 0..1 to an eased fraction.
 */
package easing

fun interface Easing {
    fun ease(t: Float): Float
}
