/*
 * Keeps landscape sounds in step with the landscape context. It owns a SoundManager and a
 * SoundPlayer. After start() it listens for context changes and refreshes both objects when the
 * whole context, the landscape or the day part changes. setPlaying only passes the play flag to
 * the manager, and dispose() unsubscribes before releasing the manager.
 */
package app.landscape

import rs.core.event.Event
import rs.core.event.EventListener

import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.SoundContext as SoundManager
import yo.lib.mp.gl.sound.SoundPlayer

class SoundController(private val landscapeContext: LandscapeContext) {
    private var soundManager = SoundManager(landscapeContext.soundManager, landscapeContext)
    private val soundPlayer = SoundPlayer(soundManager)
    private val landscapeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val delta = value.data as LandscapeContextDelta
            if (delta.all || delta.landscapeChanged) {
                updateSounds()
            } else if (delta.momentDelta != null && delta.momentDelta!!.dayPartChanged) {
                updateSounds()
            }
        }
    }

    private fun updateSounds() {
        // The manager is updated before the player, which is built on top of it.
        soundManager.update()
        soundPlayer.update()
    }

    fun dispose() {
        landscapeContext.onChange.remove(landscapeListener)
        soundManager.dispose()
    }

    fun setPlaying(value: Boolean) {
        soundManager.setPaused(!value)
    }

    fun start() {
        // Subscribes and then refreshes right away, so sounds match the context without waiting
        // for a change event.
        landscapeContext.onChange.add(landscapeListener)
        updateSounds()
    }
}
