/*
 * The garland of lights on the house: a part of the landscape at a distance from the camera that,
 * set to auto-play, plays while the landscape plays.
 */
package clip

import landscape.LandscapePart

class GarlandClip(name: String) : LandscapePart(name) {
    private var autoPlay = false
    var isPlaying = false
        private set

    fun setAutoPlay(value: Boolean) {
        autoPlay = value
        isPlaying = autoPlay && isPlay()
    }

    override fun doPlay(z: Boolean) {
        isPlaying = autoPlay && z
    }
}
