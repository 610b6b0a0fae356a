/*
 * A clip that a script plays by hand, as one of its commands: start sets it going on the script's
 * actor, update follows it each frame, and it ends once its track has completed.
 */
package animation

import arena.command.ScriptCommand
import arena.script.ScriptArenaActor

abstract class Animation : ScriptCommand() {
    abstract val id: String

    override val name: String
        get() = id

    fun requireScript(): ScriptArenaActor = arenaActor

    /** Follows the clip on [trackIndex]: the animation ends when that track has completed. */
    protected fun advanceTrack(trackIndex: Int, frameDelta: Float) {
        val entry = spine.getTrack(trackIndex)
        if (entry == null || entry.isComplete) finish()
    }
}
