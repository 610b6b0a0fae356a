/*
 * The winter guests: Moroz and Santa walk in (or are already there), greet and walk off.
 */
package holiday

import creature.VisitScript

class MorozScript : VisitScript("moroz", "greet") {
    fun setWalkIn(value: Boolean) {
        entering = value
    }
}

class SantaScript : VisitScript("santa", "greet") {
    fun setArriving(value: Boolean) {
        entering = value
    }
}
