/*
 * Drives the pond ambience from one SoundContext that has its own TimerQueue and is shared by the
 * wind, ambient, pond and water controllers, plus a brook loop. start subscribes to landscape
 * changes, starts the loop, wind and context, then runs update. A change flagged all, day or weather runs
 * update, which refreshes the context first and then each controller. stop unsubscribes, runs
 * one final update, then disposes the loop, wind and context.
 */
package app.landscape.water

import soundengine.SoundStream as LoopSound
import sound.SoundFactory
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import rs.core.event.Event
import rs.core.event.EventListener
import timer.TimerQueue
import wind.WindModel
import landscape.audio.AmbientSoundPlayer as AmbientSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.ShoreSoundPlayer as WaterSoundController
import yo.lib.mp.gl.sound.WindSoundPlayer as WindSoundController
import yo.lib.sound.PondSoundController

internal class PondSoundController2(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private var sounds: SoundContext
    private var wind: WindSoundController
    private val ambient: AmbientSoundController
    private val pondController: PondSoundController
    private val waterSounds: WaterSoundController
    private val brookLoop: LoopSound
    private val deltaListener: EventListener<Event>

    init {
        this.sounds = SoundContext(landscapeContext.soundManager, landscapeContext)
        // The queue is set before any controller receives the context.
        sounds.timerQueue = TimerQueue()
        this.wind = WindSoundController(sounds, windModel)
        this.ambient = AmbientSoundController(sounds)
        this.pondController = PondSoundController(sounds)
        this.waterSounds = WaterSoundController(sounds)
        this.brookLoop = SoundFactory.createLoop(
            landscapeContext.soundManager,
            "core/brook_loop.ogg"
        )
        // Only deltas flagged all or day, or carrying weather, trigger an update; any other delta
        // is ignored.
        this.deltaListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                val delta = value.data as LandscapeContextDelta
                if (delta.all || delta.day) {
                    update()
                    return
                }
                if (delta.weather != null) {
                    update()
                    return
                }
            }

        }
    }

    private fun update() {
        sounds.update()

        wind.update()

        val temperature = sounds.temperature
        // A NaN temperature or one above -2 gives 1f. A reading of -2 or below (e.g. -5) gives
        // NaN, which mutes the brook.
        val speedK = if (!temperature.isNaN() && !(temperature > -2f)) Float.NaN else 1f
        val muted = speedK.isNaN()
        if (!muted) {
            // Whenever the loop is audible, speedK is 1, so the volume is 0.2 after clamping to
            // 0..1. The pan is always fully to one side.
            val volume = Math.min(1f, Math.max(0f, speedK * 0.2f))
            this.brookLoop.setPan(1f)
            this.brookLoop.setVolume(volume)
        }
        // apply runs even when the loop is muted; the mute flag is set after it.
        this.brookLoop.apply()

        this.brookLoop.setMuted(muted)

        ambient.update()
        pondController.update()
        waterSounds.update()
    }

    fun start() {
        this.landscapeContext.onChange.add(this.deltaListener)

        this.brookLoop.start()

        this.wind.start()

        this.sounds.start()
        this.update()
    }

    fun setPaused(paused: Boolean) {
        sounds.setPaused(paused)
    }

    fun stop() {
        this.landscapeContext.onChange.remove(this.deltaListener)
        // The listener is removed first, so no further deltas arrive after this last refresh.
        this.update()

        this.brookLoop.dispose()
        this.wind.dispose()
        this.sounds.dispose()
    }
}
