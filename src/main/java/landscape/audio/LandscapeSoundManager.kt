/*
 * Wires every landscape sound player to one SoundContext built on the landscape context's sound
 * manager, and plays a looping base stream. start() subscribes to context changes and refreshes
 * all players. Afterward only full, landscape or full weather changes refresh them again.
 * dispose() unsubscribes first, then releases the wind player, the context and the loop. The
 * companion holds the sound name lists that AmbientSoundPlayer picks from.
 */
package landscape.audio

import app.util.AnimationNames
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.Event
import rs.core.event.EventListener
import soundengine.SoundPool
import soundengine.SoundStream
import timer.TimerQueue
import wind.WindModel
import yo.lib.mp.gl.sound.CreakSoundPlayer
import yo.lib.mp.gl.sound.RainSoundPlayer
import yo.lib.mp.gl.sound.ShoreSoundPlayer
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundPlayer

class LandscapeSoundManager(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private val soundContext: SoundContext
    private val windSoundPlayer: WindSoundPlayer
    private val rainSoundPlayer: RainSoundPlayer
    val creakSoundPlayer: CreakSoundPlayer
    private val ambientSoundPlayer: AmbientSoundPlayer
    private val shoreSoundPlayer: ShoreSoundPlayer
    private val loopSound: SoundStream
    private val deltaListener: EventListener<Event>

    init {
        // Throws IllegalStateException when the landscape context has no sound manager, so it must
        // be set before construction.
        val contrz = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
        soundContext = SoundContext(contrz, landscapeContext)
        windSoundPlayer = WindSoundPlayer(soundContext, windModel)
        val context = landscapeContext.soundManager ?: throw IllegalStateException("Required value was null.")
        val ambientSounds = TimerQueue()
        // A fresh timer queue is set on the context before the rain, creak, ambient and shore
        // players are created.
        soundContext.timerQueue = ambientSounds
        rainSoundPlayer = RainSoundPlayer(soundContext)
        creakSoundPlayer = CreakSoundPlayer(soundContext)
        ambientSoundPlayer = AmbientSoundPlayer(soundContext)
        shoreSoundPlayer = ShoreSoundPlayer(soundContext)
        loopSound = SoundPool.createStream(context, "core/naked_loop.ogg").also {
            it.setLandscapeName(landscapeContext.getLandscape().getName())
        }
        soundContext.addSound(loopSound)
        windSoundPlayer.setLandscapeName(landscapeContext.getLandscape().getName())

        // Other deltas are ignored, including weather deltas whose all flag is false.
        deltaListener = EventListener { event ->
            val delta = event.data as LandscapeContextDelta
            if (delta.all || delta.landscapeChanged) {
                updateSounds()
            } else {
                val weather = delta.weather ?: return@EventListener
                if (weather.all) updateSounds()
            }
        }
    }

    private fun updateSounds() {
        // The shared context is updated before any player.
        soundContext.update()
        windSoundPlayer.update()
        rainSoundPlayer.update()
        creakSoundPlayer.update()
        ambientSoundPlayer.update()
        shoreSoundPlayer.update()
    }

    fun dispose() {
        // The listener is removed first so no refresh runs during teardown.
        landscapeContext.onChange.remove(deltaListener)
        windSoundPlayer.dispose()
        soundContext.dispose()
        loopSound.dispose()
    }

    fun setSoundEnabled(isEnabled: Boolean) {
        soundContext.setEnabled(isEnabled)
    }

    fun start() {
        // Constructing the manager does not subscribe; nothing reacts to changes until start() is
        // called.
        landscapeContext.onChange.add(deltaListener)
        updateSounds()
    }

    companion object {
        private val basePath = "core"
        /**
         * Name lists that AmbientSoundPlayer chooses from at random; the goat has a single fixed
         * path.
         */
        val mooSounds = AnimationNames.numbered("$basePath/moo_far-0", 3, 1)
        val roosterSounds = AnimationNames.numbered("$basePath/rooster-0", 3, 1)
        val henSounds = AnimationNames.numbered("$basePath/hen-0", 4, 1)
        val goatSoundPath = "$basePath/goat_far"
    }
}
