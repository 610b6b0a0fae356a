/*
 * A gift box lying in the village for one of its actors (the recipient, by name). Its placement
 * tells where it lies; the recipient unwraps it through an Unwrapper: a target that walks the
 * actor to the approach point (targetX, at the gift's depth) and then runs the actor's unwrap
 * script, which removes the gift from the village's list and disposes it.
 */
package app.village.gift

import app.action.MoveToAction
import app.script.Script
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import geom.Vector2

class Gift(arena: Arena, val recipient: String, private val placement: Int) : ArenaActor(arena) {
    init {
        setName("gift")
    }

    fun placement(): Int = placement

    /** Takes an actor to the gift and has it unwrap it with the script the factory makes. */
    open class Unwrapper(val gift: Gift) : ScriptTarget() {
        private var targetX = gift.worldX
        private var scriptFactory: (() -> Script)? = null

        fun targetX(): Float = targetX

        fun setTargetX(value: Float) {
            targetX = value
        }

        fun setScriptFactory(factory: () -> Script) {
            scriptFactory = factory
        }

        /** Ready while the gift is still in the village. */
        fun isReady(): Boolean = !gift.isDisposed()

        override fun isAvailable(): Boolean = isReady()

        override val script: Script?
            get() {
                val unwrap = scriptFactory?.invoke() ?: return null
                return Approach(Vector2(targetX, gift.worldZ), unwrap)
            }
    }

    /** Walks to the approach point, then runs the unwrap script and ends with it. */
    private class Approach(private val point: Vector2, private val unwrap: Script) : ScriptArenaActor("gift_approach") {
        override fun onStart() {
            super.onStart()
            addCommand(MoveToAction(point))
            addScript(unwrap) { finish() }
        }
    }
}
