/*
 * The yard in front of the house and what stands in it: the snowman, made and put on the stage
 * the first time a scene asks for it; its zone is the backyard spot of the village's map.
 */
package app.level

import app.launcher.Launcher
import snowman.SnowmanActor

class VillageYard(private val arena: VillageArena) {
    private val snowman: SnowmanActor by lazy {
        SnowmanActor(arena).also { arena.container.addChild(it) }
    }

    fun snowman(): SnowmanActor = snowman

    fun zone(): Launcher.Spot = arena.contextHolder.getYardSpot()
}
