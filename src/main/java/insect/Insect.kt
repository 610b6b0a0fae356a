/*
 * A free-flying insect of a kind (firefly, moth, butterfly): it flutters across and away. The
 * factory tells whether it is night (the sun more than 6 degrees below the horizon): then moths fly
 * instead of butterflies.
 */
package insect

import arena.script.Arena
import creature.Critter
import creature.CritterFactory
import creature.VisitScript

class Insect(arena: Arena, kind: Kind) : Critter(CritterFactory(arena), kind.name.lowercase()) {
    enum class Kind { FIREFLY, MOTH, BUTTERFLY }
}

class InsectFlightScript : VisitScript("insect_flight", "fly")

class InsectFactory(arena: Arena) : CritterFactory(arena) {
    fun isNight(): Boolean = arena.landscape.context.getModel().getSun().position.elevation < -6.0
}
