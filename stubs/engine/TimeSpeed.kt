/*
 * Stand-in for the engine's game-time speed: the factor by which game time runs faster than real
 * time (1 = real time).
 */
package engine

object TimeSpeed {
    var factor = 1f

    fun current(): Float = factor
}
