/*
 * Ends a scene once its actor is off the scene: when started it finishes the script, so whatever
 * ran the scene moves on, and marks the script's actor as having left (actor.exited) unless that
 * has already given the actor its next script.
 */
package command

import landscape.ActorScript
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class ExitCommand : Command() {
    override val name2: String
        get() = "exit"

    override fun start() {
        super.start()
        val s = script
        finish()
        // Finished before the actor is marked: a human's exit resets him, which would otherwise
        // cancel the scene that is ending.
        s.finish()
        if (s is ActorScript && s.hasActor() && (s.actor as? LandscapeActor)?.getCurrentScript()?.isRunning != true) {
            s.actor.exited()
        }
    }
}
