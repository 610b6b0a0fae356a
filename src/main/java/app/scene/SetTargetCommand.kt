/*
 * Hands the scene's actor a new target: the target is bound to the actor and its script, if any,
 * runs on it (ScriptArenaActor.applyTarget). A HitActor target lets the actor go: the scene plays
 * out what it has queued and ends, and the actor's routine takes over.
 */
package app.scene

import arena.command.ScriptCommand
import app.level.HitActor
import arena.script.ScriptTarget

class SetTargetCommand(private val target: ScriptTarget) : ScriptCommand() {
    override val name: String
        get() = "setTarget"

    override fun start() {
        super.start()
        arenaActor.applyTarget(target)
        if (target is HitActor) arenaActor.proceed()
        finish()
    }
}
