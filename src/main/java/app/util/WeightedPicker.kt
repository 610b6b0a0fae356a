/*
 * Picks one of several items at random, each with the chance of its weight among all weights.
 */
package app.util

import kotlin.random.Random

class WeightedPicker<T>(private val items: Array<Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, item) in items) {
            if (weight <= 0f) continue
            if (r < weight) return item
            r -= weight
        }
        return items.last { it.first > 0f }.second
    }
}
