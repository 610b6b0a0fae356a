/*
 * A named set of walk clips and the listeners told about them: whoever plays a walk clip of the
 * set reports it through walkStarted and walkFinished, and every listener hears of it.
 */
package animation

import command.Command
import rs.lib.mp.spine.SpineTrackEntry

open class AnimationBuilder(val name: String) {
    private val listeners = ArrayList<Animations.Listener>()

    fun addListener(listener: Animations.Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Animations.Listener) {
        listeners.remove(listener)
    }

    fun walkStarted(command: Command, walkTrack: SpineTrackEntry, runCount: Int) {
        listeners.toList().forEach { it.onWalk(command, walkTrack, runCount) }
    }

    fun walkFinished() {
        listeners.toList().forEach { it.onFinish() }
    }
}
