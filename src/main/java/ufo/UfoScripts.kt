/*
 * The UFO's scenes: an alien lands, looks about and takes off; a flight across the sky; and the
 * abduction of a villager (cat, cow, dog, grandpa): the UFO flies over, the villager is lifted (its
 * "ufo" clip) and gone a while, then set back down where it was.
 */
package ufo

import arena.script.ArenaActor
import creature.VisitScript

class UfoAlienScript : VisitScript("ufo_alien", "land", "alien", "takeoff")

class UfoFlightScript : VisitScript("ufo_flight", "fly") {
    init {
        sprint = true
        span = 1500f
    }
}

class AbductionScript : VisitScript("ufo_abduction") {
    private var abducted = false

    init {
        entering = false
        leaving = false
    }

    fun setAbducted(value: Boolean) {
        abducted = value
    }

    fun prepareUfo() = setAbducted(true)

    fun prepareAbduction() = setAbducted(true)

    override fun onStart() {
        super.onStart()
        val a = arenaActor
        (spineStage.getChildByNameOrNull("ufo") as? ArenaActor)?.runScript(UfoFlightScript())
        addPlay("look_up")
        if (abducted) {
            addPlay("ufo")
            addCallback { a.isVisible = false }
            addDelay(ABSENCE_MS)
            addCallback { a.isVisible = true }
        }
    }

    companion object {
        private const val ABSENCE_MS = 5000L
    }
}
