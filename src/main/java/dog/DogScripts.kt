/*
 * The dog's scenes that only the dispatcher starts: the test plays its idle where it stands; the
 * dig digs and then shows the treasure it found (bone, dinoSkull, helmet or chest).
 */
package dog

import creature.StayScript

class DogTestScript : StayScript("dog_test", "idle")

class DogDigScript : StayScript("dog_dig", "dig/start", "dig/dig") {
    private var treasure = "bone"

    fun setTreasure(name: String) {
        treasure = name
    }

    override fun onStart() {
        super.onStart()
        addPlay("dig/found_$treasure")
    }
}
