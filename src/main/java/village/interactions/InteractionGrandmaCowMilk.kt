/*
 * Grandma milks the cow: the cow's side of the scene stands still at its stall until the milking
 * is over.
 */
package village.interactions

import actions.StandAction
import arena.script.Interaction
import arena.script.ScriptArenaActor

class InteractionGrandmaCowMilk(grandma: Any, cow: Any) : Interaction(grandma, cow, Interaction.StartMode.SECOND) {
    /** The cow's part: it stands while the scene lasts. */
    inner class CowSide : Role()

    override fun runSecond(actor: ScriptArenaActor) {
        if (isFinished) actor.finish() else actor.addCommand(StandAction())
    }
}
