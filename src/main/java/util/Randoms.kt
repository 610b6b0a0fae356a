/*
 * Random draws of the scenes: a whole number between two bounds (both included), and one item out
 * of several by weight.
 */
package util

import kotlin.random.Random

object Randoms {
    fun between(from: Long, to: Long): Long = Random.nextLong(from, to + 1)

    fun <T> weighted(vararg items: Pair<Float, T>): T = WeightedRandom.pick(*items)
}
