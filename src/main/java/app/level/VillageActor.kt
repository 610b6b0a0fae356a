/*
 * A village actor whose routine is to stand at its home spot: it loads its skeleton, and once
 * launched (and loaded) it stands there, shown (a visitor, out of sight), looping its idle clip
 * (or, while it wanders, strolling about between idles), until a scene takes it over; a scene that
 * takes it away brings it back home. Scenes may move it to a level
 * (level.LevelModel) and place it at random there. The horse, the tractor, the ufo, the witches,
 * the dragon, the holiday guests and the creatures are this.
 */
package app.level

import actions.WalkAction
import app.script.Script
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.ScriptArenaActor

open class VillageActor(arena: Arena, name: String, private val spotX: Float, private val spotZ: Float, private val shownAtHome: Boolean = true) : ArenaActor(arena) {
    var isWandering = false
        private set

    init {
        this.name = name
        setSkel(arrayOf("$name.skel"))
        isVisible = shownAtHome
    }

    /** Puts the actor at home and starts its routine as soon as it is loaded (loading it if need be). */
    open fun launch() {
        worldX = spotX
        worldZ = spotZ
        isVisible = shownAtHome
        addLoadListener { runScript(StandScript()) }
    }

    /**
     * A scene that took the actor away (it ends hidden) hands it back to its routine; one that ends
     * with the actor in sight leaves it standing there.
     */
    override fun runScript(s: Script) {
        s.finishedEvent.once {
            if (getCurrentScript() !== s) return@once
            if (!isVisible) onLeft() else if (!s.isCancelled && s !is StandScript) runScript(StandScript())
        }
        super.runScript(s)
    }

    protected open fun onLeft() = launch()

    fun setWandering(value: Boolean) {
        isWandering = value
    }

    /** Stands looping the idle clip; a wandering actor strolls a little between idles instead. */
    class StandScript : ScriptArenaActor("stand") {
        override fun onStart() {
            super.onStart()
            stand()
        }

        override fun think() {
            if ((arenaActor as VillageActor).isWandering) stand() else super.think()
        }

        private fun stand() {
            if ((arenaActor as VillageActor).isWandering) {
                addCommand(WalkAction().also { it.setRandomTarget(true) })
                addPlay("idle")
            } else {
                addPlay("idle", isLoop = true)
            }
        }
    }
}
