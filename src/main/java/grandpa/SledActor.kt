/*
 * The sled grandpa rides down the slope on: a skeleton of the grandpa folder that the sled ride keeps
 * under him and plays his clips on. It adds itself to the arena container when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class SledActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "sled"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("sled.skel"))
        setScale(0.234f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }
}
