/*
 * Plays a moo animation on track 0 of the script's village actor and advances that track each
 * frame. When the animation raises an "snd" event on track 5, it plays a moo sound at volume 2.
 */
package app.village.cow

import animation.Animation

import sound.SoundNames

class MooAnimation(private val animName: String) : Animation() {
    override val id: String get() = "moo"

    override fun start() {
        val actor = requireScript().arenaActor
        actor.setAnimation(0, animName, false).setListener { _, trackIndex, _, eventName ->
            if (trackIndex == 5 && eventName == "snd") {
                // The "idle/moo_1" animation picks a random short moo. Every other animation name
                // uses the default moo sound.
                val soundName = if (animName == "idle/moo_1") SoundNames.pick(Cow.bodySkins) else Cow.defaultSkin
                actor.getLandscape().playSound(soundName, volume = 2f)
            }
        }
    }

    override fun update(frameDelta: Float) {
        advanceTrack(0, frameDelta)
    }

}
