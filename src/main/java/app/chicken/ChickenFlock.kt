/*
 * The chickens of the village yard: a few chickens standing about the coop. They load with the
 * arena, stand once launched, and keep to the coop (hidden) while it is night.
 */
package app.chicken

import app.level.VillageActor
import arena.script.Arena
import rs.core.task.BackgroundTask
import rs.core.task.CompositeTask

class ChickenFlock(private val arena: Arena) {
    val chickens = List(COUNT) { i -> VillageActor(arena, "chicken", 560f + i * 35f, 640f + (i % 2) * 25f) }

    fun createLoadTask(): BackgroundTask {
        val group = CompositeTask()
        chickens.forEach { group.add(it.createLoadTask()) }
        return group
    }

    fun launch() {
        for (chicken in chickens) {
            if (chicken.parent == null) {
                arena.add(chicken)
            }
            chicken.launch()
        }
        update()
    }

    /** Follows the light: the chickens are out by day and in the coop by night. */
    fun update() {
        chickens.forEach { it.isVisible = !it.isNight() }
    }

    fun reset() {
        chickens.forEach { it.reset() }
    }

    fun dispose() {
        chickens.forEach { if (!it.isDisposed()) it.dispose() }
    }

    companion object {
        private const val COUNT = 5
    }
}
