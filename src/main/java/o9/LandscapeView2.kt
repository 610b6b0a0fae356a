/*
 * A loaded landscape as the window shows it: its info, whether it is initialised and disposed,
 * its content (set by the landscape's own opener, e.g. the village) and the surprises played in
 * it, each handed to the village's dispatcher. The window's play state and its renderer's frames
 * pass on to the content, and disposing disposes it.
 */
package o9

import app.level.VillageLandscape
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeView2(val info: LandscapeInfo) {
    var content: Any? = null
    var isInitialised = false
        private set
    var isDisposed = false
        private set
    val playedSurprises = ArrayList<String>()

    fun init() {
        isInitialised = true
    }

    fun playSurprise(name: String) {
        playedSurprises.add(name)
        (content as? VillageLandscape)?.dispatchAction(name)
    }

    /** Plays or pauses the content its opener built. */
    fun setPlay(value: Boolean) {
        (content as? landscape.LandscapeView2)?.setPlay(value)
    }

    /** A frame of the window's renderer: [delta] ms pass for the content. */
    fun tick(delta: Long) {
        (content as? landscape.LandscapeView2)?.tick(delta)
    }

    fun dispose() {
        (content as? landscape.LandscapeView2)?.dispose()
        isDisposed = true
    }
}
