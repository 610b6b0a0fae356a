/*
 * Picks random indices without repeating the most recent ones: RandomNoRepeat(2).next(5) gives an
 * index from 0 to 4 that differs from the last two picks (when there are more choices than that).
 */
package util

import kotlin.random.Random

class RandomNoRepeat(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    fun next(count: Int): Int {
        val free = (0 until count).filter { it !in recent }
        val pick = if (free.isEmpty()) Random.nextInt(count) else free.random()
        recent.addLast(pick)
        while (recent.size > memory) recent.removeFirst()
        return pick
    }
}
