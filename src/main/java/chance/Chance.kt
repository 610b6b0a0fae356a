/*
 * The dispatcher's dice: a uniform pick from an array and a uniform value in a range or span.
 */
package chance

import geom.Span
import kotlin.random.Random

object Chance {
    fun <T> pickOne(values: Array<T>): T = values.random(Random)

    fun <T> pickAny(values: Array<T>): T = pickOne(values)

    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    fun inSpan(span: Span): Float = range(span.min, span.max)
}
