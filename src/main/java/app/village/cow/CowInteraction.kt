/*
 * The cow's two-party scenes. A visit: someone has reserved the cow (the reservation id); the cow
 * stands and waits until the reservation is released.
 */
package app.village.cow

import actions.StandAction
import app.launcher.Launcher
import arena.script.Interaction
import arena.script.ScriptArenaActor

object CowInteraction {
    class Visit(private val cow: Cow, val id: String) : Interaction(cow, id, Interaction.StartMode.FIRST) {
        private val reservations: Launcher.Reservations
            get() = cow.arena.contextHolder.reservations

        override fun isAvailable(): Boolean = !isFinished && reservations.findFor(cow.name) == id

        override fun runFirst(actor: ScriptArenaActor) {
            if (reservations.findFor(cow.name) != id) {
                finish()
                actor.finish()
                return
            }
            actor.addCommand(StandAction())
        }
    }
}
