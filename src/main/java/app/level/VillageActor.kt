/*
 * A village actor whose routine is to stand at its home spot: it loads its skeleton, and once
 * launched (and loaded) it stands there, shown, looping its idle clip, until a scene takes it over.
 * The horse, the tractor, the ufo, the witches, the dragon and the holiday guests are this.
 */
package app.level

import arena.script.Arena
import arena.script.ArenaActor
import arena.script.ScriptArenaActor

open class VillageActor(arena: Arena, name: String, private val spotX: Float, private val spotZ: Float) : ArenaActor(arena) {
    init {
        this.name = name
        setSkel(arrayOf("$name.skel"))
    }

    /** Puts the actor at home and starts its routine as soon as it is loaded (loading it if need be). */
    fun launch() {
        worldX = spotX
        worldZ = spotZ
        isVisible = true
        addLoadListener { runScript(StandScript()) }
    }

    /** Stands looping the idle clip. */
    class StandScript : ScriptArenaActor("stand") {
        override fun onStart() {
            super.onStart()
            addPlay("idle", isLoop = true)
        }
    }
}
