/*
 * A small creature the dispatcher spawns (bird, bug, mouse, dragonfly, bunny, stork): a village actor
 * made by its factory, placed at random on a level, and taken off the scene when its script has
 * taken it away.
 * CritterFactory is the factory shape they share: it knows the arena the creatures live in.
 */
package creature

import app.level.VillageActor
import app.script.Script
import arena.script.Arena

open class Critter(val factory: CritterFactory, name: String) : VillageActor(factory.arena, name, 0f, 0f) {
    /** A random place on the creature's level. */
    fun placeOnLevel() = placeRandomly()

    /**
     * Joins the scene if nobody added it, and waits to be loaded; leaves the scene when the script
     * ends with the creature gone (hidden).
     */
    override fun runScript(s: Script) {
        if (parent == null) factory.arena.add(this)
        if (!isLoaded) {
            whenReady { runScript(s) }
            return
        }
        super.runScript(s)
    }

    override fun onLeft() = removeFromParent()
}

open class CritterFactory(val arena: Arena)
