/*
 * The scenes' shared source of random numbers (floats, ints in a range, coin flips).
 */
package app.util

import kotlin.random.Random

object IdSource : Random() {
    override fun nextBits(bitCount: Int): Int = Random.Default.nextBits(bitCount)
}
