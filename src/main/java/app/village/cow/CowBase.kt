/*
 * Base for cow activities; its cow property casts the actor to Cow.
 */
package app.village.cow

import app.cattle.graze.CattleActivity

abstract class CowBase(id: String) : CattleActivity(id) {
    protected val cow: Cow
        get() = getCreature() as Cow

    companion object {
    }
}
