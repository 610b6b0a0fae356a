/*
 * A target with no place of its own, for an actor leaving a scene: its script walks the actor to a
 * random point a short way off, then has it stand. A looping one walks on to a second point first
 * (sooner if the actor is asked to move on): a scene's walk-off, after which the actor's routine goes on.
 */
package app.level

import actions.IdleAction
import actions.WalkAction
import app.script.Script
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget

class IdleTarget : ScriptTarget() {
    override fun createScript(): Script = IdleWalk(looping)

    private class IdleWalk(private val looping: Boolean) : ScriptArenaActor("idle_target") {
        private var walks = 0

        override fun think() {
            if (walks == 0 || looping && walks < 2 && !isNextRequested()) {
                walks++
                addCommand(WalkAction().apply { setRandomTarget(true) })
                return
            }
            addCommand(IdleAction())
            addCallback { finish() }
        }
    }
}
