/*
 * How grandpa feels: his energy drains while he plays a scene and comes back while he rests at
 * home. Scenes read it as energy, fatigue (its complement), whether he is fresh (nearly full),
 * sweaty (nearly spent) and available (not too tired to start another scene).
 */
package state

class GrandpaState {
    /** 1 = fully rested, 0 = exhausted. */
    var energy = 1f
        private set

    val fatigue: Float
        get() = 1f - energy

    fun isFresh(): Boolean = energy >= 0.9f

    fun isSweaty(): Boolean = energy < 0.3f

    fun isAvailable(): Boolean = energy >= 0.1f

    /** Too tired for a scene of his own. */
    fun isBlocked(): Boolean = !isAvailable()

    /** Moves the energy on by [deltaMs]: down while [active], up while resting. */
    fun update(deltaMs: Long, active: Boolean) {
        val change = deltaMs / if (active) -DRAIN_MS else RECOVER_MS
        energy = (energy + change).coerceIn(0f, 1f)
    }

    companion object {
        /** A full battery lasts 15 minutes of scenes and refills in 10 minutes at home. */
        private const val DRAIN_MS = 15 * 60 * 1000f
        private const val RECOVER_MS = 10 * 60 * 1000f
    }
}
