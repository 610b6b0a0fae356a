/*
 * A sound player built on one looping stream that the context plays: update() sets its volume
 * from volume() and mutes it while that is 0.
 */
package yo.lib.mp.gl.sound

import soundengine.SoundPool
import soundengine.SoundStream

abstract class LoopSoundPlayer(soundContext: SoundContext, path: String) : SoundPlayer(soundContext) {
    val stream: SoundStream = SoundPool.createStream(soundContext.soundManager, path)

    init {
        soundContext.addSound(stream)
    }

    /** The loop's volume (0..1) under the context's current conditions. */
    protected abstract fun volume(): Float

    override fun update() {
        val volume = volume().coerceIn(0f, 1f)
        stream.setVolume(volume)
        stream.apply()
        stream.setMuted(volume == 0f)
    }
}
