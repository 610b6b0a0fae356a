/*
 * The village's birds: a bird of a kind (pigeon, crow, magpie, sparrow, nuthatch, tit, bullfinch)
 * flies in, lands somewhere, pecks about and flies off. The factory keeps count of the big ones
 * (the tracked kinds), so that only a few of them are about at once; the flight is BirdFlightScript.
 */
package bird

import creature.Critter
import creature.CritterFactory
import creature.VisitScript
import arena.script.Arena
import level.LevelModel

class Bird(private val birds: BirdFactory, val kind: String) : Critter(birds, kind) {
    /** Where the bird lands: a random place on a random level. */
    fun pickSpot() {
        setLevel(LevelModel.levels().random().id())
        placeOnLevel()
    }

    fun isTracked(): Boolean = kind in BirdFactory.TRACKED_KINDS
}

class BirdFactory(arena: Arena) : CritterFactory(arena) {
    private val tracked = ArrayList<Bird>()

    /** Keeps the bird in the count; past the limit the oldest tracked bird is taken off the scene. */
    fun track(bird: Bird) {
        tracked.add(bird)
        if (tracked.size > MAX_TRACKED) tracked.removeAt(0).removeFromParent()
    }

    companion object {
        val TRACKED_KINDS = setOf("pigeon", "crow", "magpie")
        private const val MAX_TRACKED = 3
    }
}

class BirdFlightScript : VisitScript("bird_flight", "fly", "land", "peck", "fly") {
    init {
        sprint = true
    }
}
