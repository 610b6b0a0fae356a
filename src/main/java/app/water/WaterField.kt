/*
 * The pond of the village: a scenery part of the arena that loads with it and is put back to its
 * still state when the arena restarts its actors.
 */
package app.water

import landscape.LandscapePart
import rs.core.task.BackgroundTask
import rs.lib.mp.gl.actor.SpineLoader

class WaterField : LandscapePart("water") {
    /** Loads what the pond shows once it is in the landscape. */
    fun createLoadTask(): BackgroundTask = object : BackgroundTask() {
        override fun doStart() {
            if (isAttached) SpineLoader.load(getContainer())
            done()
        }
    }

    /** Drops whatever was added on the water (ripples, floating things). */
    fun reset() {
        if (isAttached) getContainer().disposeChildren()
    }
}
