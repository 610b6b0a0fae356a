/*
 * Stand-in for the engine's UI atlas factory: the UI atlas load for a renderer.
 */
package T9

import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.UiAtlasTask
import yo.lib.gl.GlRenderer

object UiAtlasTasks {
    fun create(renderer: GlRenderer): UiAtlasTask = UiAtlasTask(AtlasLoadTask(renderer, "ui/ui", 2))
}
