/*
 * The view of a landscape: its camera, the projector that actors place themselves with, its size
 * in pixels, the scale and depth of its land and its parallax, and the root part that holds the
 * landscape's parts in its display container.
 */
package landscape

import arena.script.Landscape
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.context.LandscapeContext

class LandscapeView(val landscape: Landscape, var width: Float = 800f, var height: Float = 600f) {
    val camera = LandscapeCamera(centerX = width / 2f, horizonY = height / 3f)
    val projector = LandscapeProjector(camera)
    val model = LandscapeModel(this)

    fun getContext(): LandscapeContext = landscape.context

    fun requireProjector(): LandscapeProjector = projector

    /** The stage the view is shown on (a detached stage while it is not shown). */
    fun getStage(): Stage = container.getStage() ?: Stage()

    val container = Container()
    val rootPart = LandscapePart("root").also { it.ownContainer = container }
    private var landScale = 1f
    private var landDepth = 0f
    private var parallaxFactor = 1f
    private val pixelScale = 1f

    fun getLandScale(): Float = landScale

    fun setLandScale(value: Float) {
        landScale = value
    }

    fun setLandDepth(value: Float) {
        landDepth = value
    }

    fun setParallaxFactor(value: Float) {
        parallaxFactor = value
    }

    fun getPixelScale(): Float = pixelScale
}
