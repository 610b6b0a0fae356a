/*
 * The app's shared source of random numbers.
 */
package app.util

import kotlin.random.Random

object IdSource {
    fun nextFloat(): Float = Random.nextFloat()
}
