/*
 * The cat's part in a UFO abduction: CatFlee runs the cat off the screen on the side it faces
 * and hides it there; its wander then places it anew (and the UFO its wander stopped flies on).
 */
package cat.script

import app.action.MoveToAction
import geom.Vector2
import ufo.UfoFlightScript

object CatAbduction {
    class CatFlee : CatScript("CatFlee") {
        override fun onStart() {
            val cat = catActor()
            cat.gaitName = "run"
            addCommand(MoveToAction(Vector2(cat.getEdgeX(cat.direction), cat.worldZ)).also { it.sprint = true })
            // Hidden, the cat is free to be placed anew: its wander brings it back.
            addCallback { cat.isVisible = false; cat.spawnLocked = false }
            // The UFO its wander stopped for it (going to take it) gives it up and flies on.
            addCallback { arena.ufo.takeIf { it.goingActivity == "catUfoAbduction" }?.apply { goingActivity = null }?.runScript(UfoFlightScript()) }
        }
    }
}
