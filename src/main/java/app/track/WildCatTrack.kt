/*
 * A sound track of a scene: the sound starts after its delay (seconds) and, given a timeout (ms),
 * stops that long after it started; stopping the scene stops it too.
 */
package app.track

import arena.script.Landscape
import rs.core.thread.ThreadController
import sound.Sound

class WildCatTrack(private val name: String) {
    private var delay = 0f
    private var timeout = 0L
    private var sound: Sound? = null
    private val thread = ThreadController.current()
    private val play = Runnable { sound?.play() }
    private val stop = Runnable { sound?.stop() }

    fun setDelay(seconds: Float) {
        delay = seconds
    }

    fun setTimeout(ms: Long) {
        timeout = ms
    }

    fun start(landscape: Landscape) {
        val s = landscape.context.soundManager?.getSound(name) ?: return
        sound = s
        val delayMs = (delay * 1000).toLong()
        thread.postDelayed(delayMs, play)
        if (timeout > 0L) thread.postDelayed(delayMs + timeout, stop)
    }

    fun stop() {
        thread.removeCallbacks(play)
        thread.removeCallbacks(stop)
        sound?.stop()
    }
}
