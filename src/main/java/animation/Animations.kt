/*
 * Hooks for the clips an animation builder starts: onWalk gets each walk clip as it begins (with
 * the command that plays it and how many times it has run), onFinish runs when the walk ends.
 */
package animation

import command.Command
import rs.lib.mp.spine.SpineTrackEntry

object Animations {
    abstract class Listener {
        open fun onFinish() {}

        open fun onWalk(command: Command, walkTrack: SpineTrackEntry, runCount: Int) {}
    }
}
