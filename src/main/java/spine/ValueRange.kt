/*
 * A range of values (a distance at which a gait starts or stops): min and max, one value when
 * both are the same; random picks a value inside it.
 */
package spine

import kotlin.random.Random

class ValueRange(val min: Float, val max: Float = min) {
    fun random(): Float = if (max <= min) min else min + Random.nextFloat() * (max - min)
}
