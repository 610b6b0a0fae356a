/*
 * A cat goal that starts a script at one numbered spot of its spot kind (spotId, at offset x, y
 * from the spot): the script runs only while canStart holds. An exclusive spawner holds the spot
 * for one actor; waitForIdle lets it start only when the actor has nothing queued.
 */
package animal

import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import spot.Spot
import walk.CatTarget

open class ScriptSpawner(kind: Spot.SpotKind) : CatTarget(kind) {
    var spotId = -1
        private set
    var spawnOffset: Array<Float> = arrayOf(0f, 0f)
        private set
    private var waitForIdle = false

    fun setSpotId(id: Int) {
        spotId = id
    }

    fun setOffset(value: Array<Float>) {
        spawnOffset = value
    }

    fun setWaitForIdle(value: Boolean) {
        waitForIdle = value
    }

    open fun canStart(): Boolean = true

    override fun isConditionMet(): Boolean {
        if (!canStart()) return false
        val script = actor?.getScript() as? ScriptArenaActor ?: return true
        return !waitForIdle || script.processor.isQueueEmpty
    }
}
