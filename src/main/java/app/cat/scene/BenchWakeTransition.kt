/*
 * Grandma wakes grandpa on the bench: a grandpa bench script and a grandma bench script meet at a
 * barrier, grandma plays one of her wake-up clips (GrandmaBenchScript.animations) while grandpa
 * waits for her at a second barrier, and both sides end with a reset.
 */
package app.cat.scene

import app.action.ResetAction
import app.grandma.GrandmaBenchScript
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor

class BenchWakeTransition(
    a: ScriptArenaActor,
    b: ScriptArenaActor,
    mode: Interaction.StartMode
) : Interaction(a, b, mode) {

    override fun runFirst(actor: ScriptArenaActor) {
        with(actor) {
            addCommand(BarrierCommand())
            addCommand(BarrierCommand())
            addCommand(ResetAction())
        }
    }

    override fun runSecond(actor: ScriptArenaActor) {
        require(actor is GrandmaBenchScript)
        with(actor) {
            addCommand(BarrierCommand())
            addCommand(BenchAction(GrandmaBenchScript.animations.random()))
            addCommand(BarrierCommand())
            addCommand(ResetAction())
        }
    }
}
