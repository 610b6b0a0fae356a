/*
 * The actor walks (or runs) to a world x on its own depth.
 */
package animal

import app.action.MoveToAction
import arena.script.ScriptArenaActor
import geom.Vector2

class GoToScript(private val x: Float) : ScriptArenaActor("goTo") {
    private var isRun = false

    fun setRunning(value: Boolean) {
        isRun = value
    }

    override fun onStart() {
        super.onStart()
        addCommand(MoveToAction(Vector2(x, arenaActor.worldZ)).also { it.sprint = isRun })
    }
}
