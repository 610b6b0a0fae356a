/*
 * The distances in metres of the hills beyond the village, from the nearest: one hills layer each.
 */
package app.level

object HillHeights {
    fun getHeights(): List<Float> = listOf(2000f, 3000f, 4500f, 6500f)
}
