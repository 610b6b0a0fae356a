/*
 * The playground equipment (swings and the pull-up bar) and who is on it or at the apple tree: the arena actor busy
 * with one of its activities. Scenes that take the equipment wait for it to load and interrupt the
 * occupant first.
 */
package playground

import app.level.VillageActor
import arena.script.Arena
import arena.script.ArenaActor

class TestActorHolder(private val arena: Arena) {
    // Loaded as soon as a scene asks for it, so that waiting for it ends.
    private val equipment by lazy { VillageActor(arena, "playground", -600f, 760f).also { it.createLoadTask().start() } }

    fun equipment(): VillageActor = equipment

    fun occupant(): ArenaActor? = arena.container.getChildren()
        .filterIsInstance<ArenaActor>()
        .firstOrNull { it.activity in ACTIVITIES }

    companion object {
        private val ACTIVITIES = setOf("swings", "activity_pullups", "tree", tasks.TreeTask.ID)
    }
}
