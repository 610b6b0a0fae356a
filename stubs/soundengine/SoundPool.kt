/*
 * Stand-in for the engine's sound pool: plays short sounds by name (volume 0..1, pan -1..1) and
 * makes looping streams. It records each sound it plays; none is heard, and none plays while the
 * pool is muted.
 */
package soundengine

import sound.SoundManager

class SoundPool(val manager: SoundManager?) {
    class Played(val name: String, val volume: Float, val pan: Float)

    var isMuted = false
    val played = ArrayList<Played>()

    fun play(name: String, volume: Float, pan: Float, loop: Int) {
        if (isMuted) return
        played.add(Played(name, volume, pan))
    }

    companion object {
        @JvmStatic
        fun createStream(manager: SoundManager?, path: String): SoundStream = SoundStream(path)
    }
}
