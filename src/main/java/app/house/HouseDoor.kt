/*
 * The house door: its clips (opening as someone comes out or goes in, idle) play on its own
 * skeleton, one now or one queued after the current one, at the scene's time scale.
 */
package app.house

import rs.lib.mp.spine.SpineObject

class HouseDoor {
    val spineObject = SpineObject()

    fun play(name: String, timeScale: Float) {
        spineObject.getState().setAnimation(0, name, false).setTimeScale(timeScale)
    }

    fun queue(name: String, timeScale: Float, loop: Boolean) {
        spineObject.getState().addAnimation(0, name, loop, 0f).setTimeScale(timeScale)
    }
}
