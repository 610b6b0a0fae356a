/*
 * Random choices for sounds: one name of a list, or a value in a range.
 */
package app.random

import kotlin.random.Random

object SoundNames {
    fun randomItem(names: List<String>): String = names[Random.nextInt(names.size)]

    fun randomFloat(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)
}
