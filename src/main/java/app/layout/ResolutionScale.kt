/*
 * Pairs a resolution with a scale factor. scaledSize is the pixel ratio for that resolution
 * multiplied by scale, and a static holder keeps one optional shared instance.
 */
package app.layout

import rs.lib.mp.pixi.PixelRatio

class ResolutionScale(resolution: Int, scale: Float = 1.0f) {
    val resolution: Int = resolution
    val scale: Float = scale

    val scaledSize: Float
        get() = PixelRatio.forResolution(resolution) * scale

    companion object {
        private var instance: ResolutionScale? = null

        fun getInstance(): ResolutionScale? = instance

        fun setInstance(value: ResolutionScale?) {
            instance = value
        }
    }
}
