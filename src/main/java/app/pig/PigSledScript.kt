/*
 * Loops the sled idle animation, with roughly one loop in ten playing a wave before it, and
 * releases the host when the activity finishes.
 */
package app.pig

import creature.IdleActivity
import kotlin.random.Random

class PigSledScript : IdleActivity("ScriptPigSitPulledSled") {
    override fun doFinish() {
        arenaActor.detachFromHost()
    }

    override fun onIdle() {
        if (Random.nextFloat() < 0.1f) {
            this.playAnimation("sled/wave")
            this.playAnimation("sled/idle")
        } else {
            this.playAnimation("sled/idle")
        }
    }

    companion object
}
