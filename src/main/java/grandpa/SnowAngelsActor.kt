/*
 * Non-interactive snow angels skeleton actor that starts on its idle animation with z-order
 * updates enabled, and puts itself into the arena container when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class SnowAngelsActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "snow_angels"
        packageName = "grandpa"
        folder = "grandpa"
        setSkeletonFiles(arrayOf("snow_angels.skel"))
        setAnimation("idle")
        setScale(0.78124994f)
        isInteractive = false
        setZOrderUpdateEnabled(true)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
