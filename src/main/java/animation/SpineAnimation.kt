/*
 * A walk clip set made of one looping clip: the base clip the walk plays, the clip that follows
 * it (none for a plain loop), and the pace at which the walker moves while it plays. A Listener
 * hears each walk track as it starts (onTrack, with the command that plays it and the run count).
 */
package animation

import command.Command
import rs.lib.mp.spine.SpineTrackEntry

open class SpineAnimation(name: String) : AnimationBuilder(name) {
    var baseAnim: String = name
        private set
    var nextAnim: String? = null
        private set
    var speed = 1f
        private set

    fun setBaseAnim(value: String) {
        baseAnim = value
    }

    fun setNextAnim(value: String?) {
        nextAnim = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setListener(listener: Listener) {
        addListener(listener)
    }

    abstract class Listener : Animations.Listener() {
        open fun onTrack(command: Command, walkTrack: SpineTrackEntry, loop: Int) {}

        override fun onWalk(command: Command, walkTrack: SpineTrackEntry, runCount: Int) {
            onTrack(command, walkTrack, runCount)
        }
    }
}
