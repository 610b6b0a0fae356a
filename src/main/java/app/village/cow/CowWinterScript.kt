/*
 * A winter pass of the cow: it stands still in the cold for a while, then the pass ends.
 */
package app.village.cow

import actions.StandAction
import creature.IdleActivity

class CowWinterScript : IdleActivity("cow_winter") {
    override fun doStart() {
        add(StandAction.create(10))
        complete()
    }
}
