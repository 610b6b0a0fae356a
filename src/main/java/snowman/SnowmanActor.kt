/*
 * The snowman grandpa builds in the yard: a skeleton actor, hidden until a build shows it, that
 * loads on demand and knows whether a build is under way.
 */
package snowman

import arena.script.Arena
import arena.script.ArenaActor

class SnowmanActor(arena: Arena) : ArenaActor(arena) {
    private var building = false

    init {
        name = "snowman"
        setSkel(arrayOf("snowman.skel"))
        isVisible = false
    }

    fun isBuilding(): Boolean = building

    fun setBuilding(value: Boolean) {
        building = value
    }
}
