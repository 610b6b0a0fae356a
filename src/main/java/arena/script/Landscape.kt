/*
 * A landscape as its arena's scripts see it: its context, its view and the ground projection of
 * that view, and sound playback.
 */
package arena.script

import landscape.GroundProjection
import landscape.LandscapeView
import sound.Sound
import yo.lib.mp.gl.landscape.context.LandscapeContext

open class Landscape() {
    /** Given at construction, or by the opener before the landscape is initialised. */
    lateinit var context: LandscapeContext

    constructor(context: LandscapeContext) : this() {
        this.context = context
    }

    val view = LandscapeView(this)
    val groundProjection = GroundProjection(view.camera)

    fun playSound(sound: Sound, volume: Float = 1f) {
        sound.setVolume(volume)
        sound.play()
    }

    /** Plays the sound file [name] through the context's sound manager; silent without one. */
    fun playSound(name: String, volume: Float = 1f) {
        val manager = context.soundManager ?: return
        playSound(manager.getSound(name), volume)
    }
}
