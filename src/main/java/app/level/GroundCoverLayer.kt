/*
 * The ground cover of the village (grass, snow, puddles): a scenery part of the arena. A change of
 * cover runs over time; the arena cancels a running one when it restarts its actors.
 */
package app.level

import rs.lib.mp.pixi.Container

class GroundCoverLayer : Container() {
    private var running = false

    init {
        name = "ground_cover"
    }

    fun isRunning(): Boolean = running

    fun cancel() {
        running = false
    }
}
