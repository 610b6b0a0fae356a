/*
 * A set of clips a human walks with while a scene runs (the fishing outfit's walk, say): the clip
 * of the move and its normal and slow speeds.
 */
package animation

import actor.FloatValue

class AnimationSet(val prefix: String) {
    var moveAnimation = "$prefix/walk"
        private set
    var speed: FloatValue? = null
        private set
    var slowSpeed: FloatValue? = null
        private set

    fun setMoveAnimation(value: String) {
        moveAnimation = value
    }

    fun setSpeed(value: FloatValue) {
        speed = value
    }

    fun setSlowSpeed(value: FloatValue) {
        slowSpeed = value
    }
}
