/*
 * The pond of the village: a scenery part of the arena that loads with it and is put back to its
 * still state when the arena restarts its actors.
 */
package app.water

import rs.core.task.BackgroundTask
import rs.lib.mp.gl.actor.SpineLoader
import rs.lib.mp.pixi.Container

class WaterField : Container() {
    init {
        name = "water"
    }

    /** Loads what the pond shows. */
    fun createLoadTask(): BackgroundTask = object : BackgroundTask() {
        override fun doStart() {
            SpineLoader.load(this@WaterField)
            done()
        }
    }

    /** Drops whatever was added on the water (ripples, floating things). */
    fun reset() {
        disposeChildren()
    }
}
