/*
 * A cow that is not free to go its own way ambles a little where it is, slowly, then the pass
 * ends.
 */
package app.village.cow

import actions.WalkAction
import creature.IdleActivity

class CowWanderScript : IdleActivity("cow_wander_walk") {
    override fun doStart() {
        val walk = WalkAction.create(1)
        walk.setRandomTarget(true)
        walk.setSlow(true)
        add(walk)
        complete()
    }
}
