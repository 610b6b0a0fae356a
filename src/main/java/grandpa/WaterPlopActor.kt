/*
 * Skeleton actor named water_pluh that plays its "animation" track and adds itself to the arena
 * container when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class WaterPlopActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "water_pluh"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("water_pluh.skel"))
        setAnimation("animation")
        setScale(0.78124994f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
