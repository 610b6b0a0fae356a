/*
 * Plays an animation and, at each "snd" event, a sound picked from the winter list when the
 * settings season is "winter", otherwise from the default list.
 */
package app.dog.scene

import arena.command.PlayAnimationCommand
import sound.SoundNames

class DogAnimSoundAction(animName: String) : PlayAnimationCommand(animName) {
    init {
        onEvent = { event -> playSoundEvent(this, event) }
    }

    companion object {
        private fun playSoundEvent(cmd: DogAnimSoundAction, event: String) {
            if (event == "snd") {
                val isWinter = cmd.arenaActor.gameContext.context.getModel().season == "winter"
                val pickSounds = if (isWinter) DogActor.winterDigAnimations else DogActor.digAnimations
                cmd.arenaActor.gameContext.playSound(SoundNames.pick(pickSounds))
            }
        }
    }
}
