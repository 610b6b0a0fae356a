/*
 * Base of the grazing animals: an arena actor with a ticker for its side scripts. launch adds it
 * to the scene (doAdded) and sets it up (onSetup); it tells a low sun (dawn, dusk) from the
 * landscape's sun.
 */
package creature

import app.spine.SpineActor
import arena.script.Arena
import arena.script.ArenaActor

abstract class Creature(arena: Arena) : ArenaActor(arena) {
    private val ticker = Ticker()

    fun getTicker(): Ticker = ticker

    fun launch() {
        doAdded()
        onSetup()
    }

    protected open fun doAdded() {}

    override fun tick(delta: Long) {
        super.tick(delta)
        ticker.tick(delta)
    }

    fun isLowSunAngle(): Boolean = getContext().getModel().getSun().position.elevation < LOW_SUN_DEGREES

    companion object {
        private const val LOW_SUN_DEGREES = 10.0
    }
}
