/*
 * Common base for cattle activities; it exposes the running actor cast to Cattle, and the cast
 * throws for any other actor.
 */
package app.cattle.graze

import creature.IdleActivity

abstract class CattleActivity(id: String) : IdleActivity(id) {

    protected val cattle: Cattle
        get() {
            return arenaActor as Cattle
        }
}
