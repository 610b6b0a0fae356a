/*
 * Ends a scene once its actor is off the scene: when started it marks the script's actor as
 * having left (actor.exited) and finishes the script, so whatever ran the scene moves on.
 */
package command

import landscape.ActorScript

class ExitCommand : Command() {
    override val name2: String
        get() = "exit"

    override fun start() {
        super.start()
        val s = script
        if (s is ActorScript && s.hasActor()) s.actor.exited()
        finish()
        s.finish()
    }
}
