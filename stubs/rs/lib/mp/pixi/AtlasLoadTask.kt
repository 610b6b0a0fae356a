/*
 * Stand-in for the engine's atlas loader: a task that makes the atlas at path (at the given pixel
 * scale) and finishes; the atlas is read with atlas() once the task has succeeded.
 */
package rs.lib.mp.pixi

import rs.core.task.BackgroundTask
import yo.lib.gl.GlRenderer

open class AtlasLoadTask(val renderer: GlRenderer?, val path: String, val scale: Int) : BackgroundTask() {
    private var loaded: TextureAtlas? = null

    override fun doStart() {
        loaded = TextureAtlas(path)
        done()
    }

    fun atlas(): TextureAtlas = checkNotNull(loaded) { "atlas not loaded: $path" }
}
