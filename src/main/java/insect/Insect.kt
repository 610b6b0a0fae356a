/*
 * The dispatcher's insect factory: it tells whether it is night (the sun more than 6 degrees below
 * the horizon); then moths fly instead of butterflies.
 */
package insect

import arena.script.Arena
import creature.CritterFactory

class InsectFactory(arena: Arena) : CritterFactory(arena) {
    fun isNight(): Boolean = arena.landscape.context.getModel().getSun().position.elevation < -6.0
}
