/*
 * Random choices the scenes make: a sound or clip name out of a list, a number in a range, or one
 * of several weighted choices.
 */
package sound

import kotlin.random.Random

object SoundNames {
    fun <T> pick(items: Array<out T>): T = items[Random.nextInt(items.size)]

    fun <T> pick(items: List<T>): T = items[Random.nextInt(items.size)]

    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    fun <T> pickWeighted(vararg items: Pair<Float, T>): T = util.WeightedRandom.pick(*items)

    /** Runs one of the weighted actions. */
    fun runWeighted(vararg actions: Pair<Float, () -> Unit>) {
        pickWeighted(*actions)()
    }
}
