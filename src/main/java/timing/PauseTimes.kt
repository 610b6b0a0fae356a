/*
 * How long an animal pauses between its own doings: a random 5 to 30 seconds.
 */
package timing

import kotlin.random.Random

object PauseTimes {
    fun randomPause(): Long = Random.nextLong(5000L, 30000L)
}
