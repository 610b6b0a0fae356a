/*
 * The horse's scenes: pulling the cart along the road (or the strip above it), its test (the clips
 * in place), and a walk made of the steps added to it.
 */
package horse

import app.script.Script
import arena.script.ScriptArenaActor
import creature.VisitScript

class HorseCartScript : VisitScript("horse_cart", "cart")

class HorseTestScript : VisitScript("horse_test", "idle", "eat", "shake") {
    init {
        entering = false
        leaving = false
    }
}

class HorseWalkScript : ScriptArenaActor("horse_walk") {
    fun add(step: Script) = addScript(step)
}
