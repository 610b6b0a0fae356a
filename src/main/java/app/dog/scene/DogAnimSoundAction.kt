/*
 * Plays an animation and, at each "snd" event, a sound picked from the winter list when the
 * settings season is "winter", otherwise from the default list.
 */
package app.dog.scene

import arena.command.PlayAnimationCommand
import sound.SoundNames

class DogAnimSoundAction(animName: String) : PlayAnimationCommand(animName) {
    init {
        setOnEvent { event -> playSoundEvent(this, event) }
    }

    companion object {
        private fun playSoundEvent(cmd: DogAnimSoundAction, event: String) {
            if (event == "snd") {
                val isWinter = cmd.arenaActor.gameContext.context.settings.season == "winter"
                val pickSounds = if (isWinter) DogActor.ANIMATION_LISTS.winterSounds() else DogActor.ANIMATION_LISTS.defaultSounds()
                cmd.arenaActor.cachedLandscape.playSound(SoundNames.pick(pickSounds))
            }
        }
    }
}
