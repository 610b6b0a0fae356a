/*
 * Skeleton actor named sosiska that plays its "animation" track and adds itself to the arena
 * container when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class SausageActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "sosiska"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("sosiska.skel"))
        setAnimation("animation")
        setScale(0.78124994f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
