/*
 * A landscape as its arena's scripts see it: its context, its view and the ground projection of
 * that view, and sound playback; the renderer and the display parent it is shown with, when it
 * last went out of sight (0 = not away), and the timestamps its scenes keep (a storage).
 */
package arena.script

import landscape.GroundProjection
import landscape.LandscapeView
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SubTexture
import sound.Sound
import yo.lib.gl.GlRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext

open class Landscape() {
    /** Given at construction, or by the opener before the landscape is initialised. */
    lateinit var context: LandscapeContext

    constructor(context: LandscapeContext) : this() {
        this.context = context
    }

    val view = LandscapeView(this)
    val groundProjection = GroundProjection(view.camera)
    lateinit var renderer: GlRenderer

    /** The textures loaded for the landscape, by name. */
    val textureCache = HashMap<String, SubTexture>()

    /** Where the landscape's own assets (atlases of its props) are found. */
    fun getAssetsPath(): String = ASSETS_PATH
    var parent: DisplayObjectContainer? = null
    var disappearTime = 0L

    val viewWidth: Float
        get() = view.width

    val viewHeight: Float
        get() = view.height

    /** Named timestamps the landscape's scenes keep, e.g. the last day the cows went out. */
    class Storage {
        private val timestamps = HashMap<String, Long>()

        fun getTimestamp(key: String): Long = timestamps[key] ?: 0L

        fun setTimestamp(key: String, value: Long) {
            timestamps[key] = value
        }
    }

    private val storage = Storage()

    fun getStorage(): Storage = storage

    fun requireParent(): DisplayObjectContainer = checkNotNull(parent) { "landscape is not shown" }

    fun playSound(sound: Sound, volume: Float = 1f) {
        sound.setVolume(volume)
        sound.play()
    }

    /**
     * Plays the sound file [name] through the context's sound manager, after [delay] seconds if
     * given; silent without a manager.
     */
    fun playSound(name: String, volume: Float = 1f, delay: Float = 0f) {
        val manager = context.soundManager ?: return
        if (delay <= 0f) {
            playSound(manager.getSound(name), volume)
            return
        }
        ThreadController.current().postDelayed((delay * 1000).toLong()) { playSound(manager.getSound(name), volume) }
    }

    /** The same as playSound(name), also for one of a sound's numbered variants. */
    fun play(name: String, volume: Float = 1f) = playSound(name, volume)

    fun playVariant(name: String) = playSound(name)

    fun setVolume(sound: Sound, volume: Float) {
        sound.setVolume(volume)
    }

    companion object {
        const val ASSETS_PATH = "landscape"
    }
}
