/*
 * Stick skeleton actor that plays its "animation" track and adds itself to the arena container
 * when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class StickActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "stick"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("stick.skel"))
        setAnimation("animation")
        setScale(0.78124994f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
