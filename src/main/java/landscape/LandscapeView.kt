/*
 * The view of a landscape: its camera, the projector that actors place themselves with, and its
 * size in pixels.
 */
package landscape

import arena.script.Landscape
import yo.lib.mp.gl.landscape.context.LandscapeContext

class LandscapeView(val landscape: Landscape, var width: Float = 800f, var height: Float = 600f) {
    val camera = LandscapeCamera(centerX = width / 2f, horizonY = height / 3f)
    val projector = LandscapeProjector(camera)

    fun getContext(): LandscapeContext = landscape.context

    fun requireProjector(): LandscapeProjector = projector
}
