/*
 * Takes the actor home after a scene: it leaves the scene at the edge of the view, sprinting if
 * asked to run.
 */
package routine

import app.action.MoveToAction
import arena.script.ArenaActor
import geom.Vector2
import location.LocationExit

class GoHomeScript : LocationExit() {
    private var run = false

    fun setRun(value: Boolean) {
        run = value
    }

    override fun onStart() {
        val a = actor as ArenaActor
        addCommand(MoveToAction(Vector2(a.getOffscreenX(a.direction), a.worldZ)).also { it.sprint = run })
    }
}
