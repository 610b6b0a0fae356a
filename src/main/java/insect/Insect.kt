/*
 * A free-flying insect of a kind (firefly, moth, butterfly): it flutters across and away.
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
