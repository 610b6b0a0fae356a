/*
 * The apple tree behind the house: its skeleton (which shakes and drops apples) and the rig of the
 * apples that fall, both put on the stage the first time a scene asks for them, and the actor
 * who is at the tree now (nobody else may start a tree scene meanwhile), or the task it is booked
 * for (until someone comes and goes).
 */
package app.level

import app.spine.SpineActor
import arena.script.ArenaActor
import objects.LandscapeObject

class AppleTree(private val arena: VillageArena) : LandscapeObject {
    private var owner: ArenaActor? = null
    private var booking: String? = null

    private val tree: ArenaActor by lazy { createRig("apple_tree", true) }

    private val apples: ArenaActor by lazy { createRig("apples", false) }

    fun owner(): ArenaActor? = owner

    fun setOwner(actor: ArenaActor?) {
        owner = actor
        booking = null
    }

    override fun kind(): LandscapeObject.Kind = LandscapeObject.Kind.TREE

    override fun tryBook(id: String): Boolean {
        if (owner != null || booking != null) return false
        booking = id
        return true
    }

    fun treeActor(): ArenaActor = tree

    fun appleActor(): SpineActor = apples

    private fun createRig(name: String, visible: Boolean): ArenaActor = ArenaActor(arena).also {
        it.name = name
        it.setSkel(arrayOf("$name.skel"))
        it.isVisible = visible
        val position = arena.resourceSource.getNode(TREE_NODE).position
        it.worldX = position.x
        it.worldZ = position.y
        arena.container.addChild(it)
        it.addLoadListener { }
    }

    companion object {
        /** The navigation node at the tree. */
        const val TREE_NODE = 8
    }
}
