/*
 * Skeleton actor named water_splash that plays its "animation" track, drawn at a smaller scale
 * than the other grandpa actors here, and adds itself to the arena container when added to the
 * arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class WaterSplashActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "water_splash"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("water_splash.skel"))
        setAnimation("animation")
        setScale(0.23437499f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
