/*
 * The cat's scenes that only the dispatcher starts: in boots she walks across the village the way
 * she was given; on the roof she climbs up, sits a while and jumps down; with a butterfly she
 * hunts it where she stands. The boots and roof scenes are scenarios (creature.ScenarioScript
 * builds their script when the cat starts it).
 */
package cat

import arena.script.Arena
import creature.ScenarioScript
import creature.StayScript
import creature.VisitScript

class BootsScenario(private val dir: Int) : VisitScript("cat_boots", "boots/stop", "boots/look") {
    class Builder(private val direction: Int) : ScenarioScript.Builder {
        override fun build() = BootsScenario(direction)
    }

    override fun onStart() {
        arenaActor.direction = dir
        super.onStart()
    }
}

class RoofScenario : StayScript("cat_roof", "roof/climb", "roof/sit", "roof/jump_down") {
    class Builder(arena: Arena) : ScenarioScript.Builder {
        override fun build() = RoofScenario()
    }
}

class CatButterflyScript : StayScript("cat_butterfly", "butterfly/hunt", "butterfly/jump")
