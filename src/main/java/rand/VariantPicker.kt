/*
 * Picks one of a number of variants at random, by index.
 */
package rand

import kotlin.random.Random

class VariantPicker(private val count: Int) {
    fun nextIndex(): Int = Random.nextInt(count)
}
