/*
 * The ground cover of the village (grass, snow, puddles): a scenery part of the arena. A change of
 * cover runs over time; the arena cancels a running one when it restarts its actors.
 */
package app.level

import landscape.LandscapePart

class GroundCoverLayer : LandscapePart("ground_cover") {
    private var running = false

    fun isRunning(): Boolean = running

    fun cancel() {
        running = false
    }
}
