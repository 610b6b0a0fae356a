/*
 * The storks of the roof nest: the nest (an actor that loops its idle clip once started), a pair
 * of storks that arrive at it one after the other, and a stork that carries a baby across the sky.
 */
package stork

import app.level.VillageActor
import arena.script.Arena
import creature.Critter
import creature.CritterFactory
import creature.VisitScript

class StorkFactory(arena: Arena) : CritterFactory(arena) {
    private val nest by lazy { Nest() }
    private val first by lazy { Critter(this, "stork") }
    private val second by lazy { Critter(this, "stork") }

    fun nest(): Nest = nest

    fun firstStork(): Critter = first

    fun secondStork(): Critter = second

    /** The nest on the roof; started, it joins the scene and loops its idle clip. */
    inner class Nest : VillageActor(arena, "stork_nest", NEST_X, NEST_Z) {
        fun start() {
            if (parent == null) arena.add(this)
            launch()
        }
    }

    companion object {
        private const val NEST_X = -150f
        private const val NEST_Z = 640f
    }
}

/** A stork flies in to the nest and stands there. */
class StorkArriveScript(private val storks: StorkFactory) : VisitScript("stork_arrive", "land", "idle") {
    init {
        leaving = false
        sprint = true
    }

    override fun onStart() {
        arenaActor.worldX = storks.nest().worldX
        arenaActor.worldZ = storks.nest().worldZ
        super.onStart()
    }
}

/** The second stork follows the first and lands beside it. */
class StorkFollowScript(private val storks: StorkFactory) : VisitScript("stork_follow", "land", "idle") {
    init {
        leaving = false
        sprint = true
        span = 900f
    }

    override fun onStart() {
        arenaActor.worldX = storks.firstStork().worldX + FOLLOW_GAP
        arenaActor.worldZ = storks.nest().worldZ
        super.onStart()
    }

    companion object {
        private const val FOLLOW_GAP = 40f
    }
}

/** A stork flies across the sky, carrying the baby when asked. */
class StorkCarryScript(private val baby: Boolean) : VisitScript("stork_carry", "fly") {
    init {
        sprint = true
        span = 1200f
    }

    override fun onStart() {
        arenaActor.skin = if (baby) "baby" else null
        super.onStart()
    }
}
