/*
 * Stand-in for the engine's sound stream: a looping sound file with its volume, pan, muted,
 * paused and started state; apply() hands the set volume and pan to the (absent) player. Nothing
 * is heard.
 */
package soundengine

class SoundStream(val path: String) {
    var landscapeName: String? = null
        private set
    private var pendingVolume = 1f
    private var pendingPan = 0f
    var volume = 1f
        private set
    var pan = 0f
        private set
    var isMuted = false
        private set
    var isPaused = false
        private set
    var isStarted = false
        private set
    var isDisposed = false
        private set

    /** True while it would be heard. */
    val isPlaying: Boolean
        get() = isStarted && !isPaused && !isMuted && !isDisposed && volume > 0f

    fun setLandscapeName(value: String) {
        landscapeName = value
    }

    fun setVolume(value: Float) {
        pendingVolume = value
    }

    fun setPan(value: Float) {
        pendingPan = value
    }

    fun apply() {
        volume = pendingVolume
        pan = pendingPan
    }

    fun setMuted(value: Boolean) {
        isMuted = value
    }

    fun setPaused(value: Boolean) {
        isPaused = value
    }

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isDisposed = true
    }
}
