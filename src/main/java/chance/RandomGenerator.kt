/*
 * The shared dice of the actors' routines: a uniform value in [0, 1).
 */
package chance

import kotlin.random.Random

object RandomGenerator {
    fun nextFloat(): Float = Random.nextFloat()
}
