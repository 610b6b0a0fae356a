/*
 * The egg hunt: whether it is on, and its numbered eggs (each found or not) hidden in landscapes.
 */
package yo.lib.mp.model.landscape.eggHunt

class EggHuntModel {
    var isEnabled = false
    private val eggs = HashMap<Int, Egg>()

    class Egg(val id: Int) {
        var isFound = false
    }

    fun getEgg(id: Int): Egg = eggs.getOrPut(id) { Egg(id) }
}
