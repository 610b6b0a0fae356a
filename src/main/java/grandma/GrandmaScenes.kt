/*
 * Grandma's scenes that only the dispatcher starts: her cup is the coffee break on the bench; in
 * yoga she plays the scene's clips where she stands; she poses for grandpa's painting on her bench
 * (her bench script). A sequence runs its scripts one after the other on her, after an optional delay.
 */
package grandma

import app.grandma.GrandmaBenchScript
import app.script.Script
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import creature.StayScript
import grandpa.CoffeeBenchScene
import grandpa.Snacks

class GrandmaCupScript : CoffeeBenchScene("grandma_cup") {
    override fun getSnackAnimations() = Snacks.animations
}

typealias GrandmaPoseScript = GrandmaBenchScript

class GrandmaYogaScript : StayScript("grandma_yoga", "yoga/pose_1", "yoga/pose_2", "yoga/pose_3")

class GrandmaSequenceScript : ScriptArenaActor("grandma_sequence") {
    private val scripts = ArrayList<Script>()
    private var delay = 0L

    fun setActor(a: ArenaActor) {
        actor = a
    }

    fun setDelay(ms: Long) {
        delay = ms
    }

    fun add(script: Script) {
        scripts.add(script)
    }

    override fun onStart() {
        super.onStart()
        if (delay > 0) addDelay(delay)
        scripts.forEach { addScript(it) }
    }
}
