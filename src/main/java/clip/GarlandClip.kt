/*
 * The garland of lights on the house: a clip at a distance from the camera that plays by itself
 * when set to auto-play.
 */
package clip

import rs.lib.mp.pixi.Container

class GarlandClip(name: String) : Container() {
    var distance = 0f
        private set
    var isPlaying = false
        private set

    init {
        this.name = name
    }

    fun setDistance(value: Float) {
        distance = value
    }

    fun setAutoPlay(value: Boolean) {
        isPlaying = value
    }
}
