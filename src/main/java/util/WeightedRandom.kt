/*
 * Picks one item out of several, each with its weight: an item of weight 2 comes up twice as often
 * as one of weight 1.
 */
package util

import kotlin.random.Random

class WeightedRandom<T>(private vararg val items: Pair<Float, T>) {
    init {
        require(items.isNotEmpty()) { "nothing to pick from" }
    }

    fun pick(): T {
        val total = items.sumOf { it.first.toDouble() }.toFloat()
        var r = Random.nextFloat() * total
        for ((weight, item) in items) {
            r -= weight
            if (r < 0f) return item
        }
        return items.last().second
    }

    companion object {
        fun <T> pick(vararg items: Pair<Float, T>): T = WeightedRandom(*items).pick()
    }
}
