/*
 * Moves the actor by a distance: an absolute distance is a world offset (x, z), else x is taken
 * along the way the actor faces. It walks there with the actor's current gait and ends on arrival.
 */
package creature

import app.action.MoveToAction
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import geom.Vector2

/** A ScriptArenaActor, as the walk it runs is a script command. */
class MoveScript : ScriptArenaActor("move") {
    var distance = Vector2(0f)
    var isAbsolute = false

    override fun onStart() {
        val a = actor as ArenaActor
        val dx = if (isAbsolute) distance.x else distance.x * a.getDirectionSign()
        addCommand(MoveToAction(Vector2(a.worldX + dx, a.worldZ + distance.y)))
    }
}
