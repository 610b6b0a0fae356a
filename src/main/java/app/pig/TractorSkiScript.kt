/*
 * Each loop queues one randomly chosen tractor ski animation at the stored volume.
 */
package app.pig

import arena.command.SingleAnimationCommand
import creature.IdleActivity
import app.util.AnimationNames

class TractorSkiScript : IdleActivity("ScriptPigTractorSki") {
    private var volume = 1.0f

    override fun onIdle() {
        val animation = SingleAnimationCommand(skiSounds.random())
        // The volume is copied when each command is built, so setVolume takes effect from the next
        // loop. A clip command's speed is the volume of its "snd" sounds.
        animation.speed = this.volume
        this.addCommand(animation)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
    }

    companion object {
        private val skiSounds = AnimationNames.numbered("ski_tractor/", 4, 1)
    }
}
