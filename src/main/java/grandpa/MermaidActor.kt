/*
 * Mermaid skeleton actor using the mermaid skin, with no animation set here; it puts itself into
 * the arena container when added to the arena.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor

class MermaidActor(arena: Arena) : ArenaActor(arena) {

    init {
        name = "mermaid"
        packageName = "grandpa"
        folder = "grandpa"
        skin = "mermaid"
        setSkeletonFiles(arrayOf("mermaid.skel"))
        setScale(0.78124994f)
    }

    override fun onAddToArena() {
        arena.container.addChild(this)
    }

    companion object {
    }
}
