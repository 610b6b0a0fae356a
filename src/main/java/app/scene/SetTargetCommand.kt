/*
 * Hands the scene's actor a new target: the target is bound to the actor and its script, if any,
 * runs on it (ScriptArenaActor.applyTarget).
 */
package app.scene

import arena.command.ScriptCommand
import arena.script.ScriptTarget

class SetTargetCommand(private val target: ScriptTarget) : ScriptCommand() {
    override val name: String
        get() = "setTarget"

    override fun start() {
        super.start()
        arenaActor.applyTarget(target)
        finish()
    }
}
