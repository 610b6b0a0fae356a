/*
 * A PlayAnimationCommand that always starts with no delay (startDelay 0 instead of NaN) and
 * records its animation name. The no-argument constructor leaves animName and animations
 * uninitialized until they are assigned.
 */
package arena.command

open class SingleAnimationCommand : PlayAnimationCommand {
    constructor(animName: String, queue: Boolean = false, loop: Boolean = false) : super(animName, queue, loop) {
        startDelay = 0f
        this.animName = animName
    }
    constructor(trackIndex: Int, animName: String, loop: Boolean = false, queue: Boolean = false) : super(trackIndex, animName, loop, queue) {
        startDelay = 0f
        this.animName = animName
    }
    constructor() : super() {
        startDelay = 0f
    }

    lateinit var animName: String
}
