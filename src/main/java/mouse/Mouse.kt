/*
 * A mouse peeps out of its hole (the factory's home), runs a little way out, sniffs about and runs
 * back in.
 */
package mouse

import app.action.MoveToAction
import arena.script.Arena
import arena.script.ScriptArenaActor
import creature.Critter
import creature.CritterFactory
import geom.Vector2

class Mouse(factory: MouseFactory) : Critter(factory, "mouse")

class MouseFactory(arena: Arena) : CritterFactory(arena) {
    private val home = Vector2(-420f, 700f)

    /** The mouse hole. */
    fun home(): Vector2 = home
}

class MouseScript(private val home: Vector2) : ScriptArenaActor("mouse") {
    override fun onStart() {
        super.onStart()
        val a = arenaActor
        a.worldX = home.x
        a.worldZ = home.y
        a.isVisible = true
        addCommand(MoveToAction(Vector2(home.x + OUT, home.y)).also { it.sprint = true })
        addPlay("sniff")
        addCommand(MoveToAction(home).also { it.sprint = true })
        addCallback { a.isVisible = false }
    }

    companion object {
        private const val OUT = 120f
    }
}
