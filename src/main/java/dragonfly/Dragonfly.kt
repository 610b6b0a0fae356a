/*
 * A dragonfly darts in, hovers and darts off.
 */
package dragonfly

import creature.Critter
import creature.CritterFactory
import creature.VisitScript

typealias DragonflyFactory = CritterFactory

class Dragonfly(factory: DragonflyFactory) : Critter(factory, "dragonfly")

class DragonflyScript : VisitScript("dragonfly", "hover") {
    init {
        sprint = true
    }
}
