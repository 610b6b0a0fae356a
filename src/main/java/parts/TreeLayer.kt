/*
 * A layer of the landscape's art at a depth in metres (its distance unless set otherwise). While
 * attached it keeps its light (colorTransform, r/g/b) in step with the context for its distance:
 * on attach, and on every full, landscape or light change.
 */
package parts

import landscape.LandscapePart
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

open class TreeLayer(name: String, val depth: Float) : LandscapePart(name) {
    val colorTransform = FloatArray(3) { 1f }
    /** The layer's height in metres (0 = as its art is drawn). */
    var size = 0f
        private set
    /** Whether the layer's art shows with its children's art. */
    var visibleWithChildren = false

    fun setSize(value: Float) {
        size = value
    }

    init {
        setDistance(depth)
    }

    protected open fun lightKind(): String = "ground"

    private fun updateLight() {
        getLandscapeContext().computeColorTransform(colorTransform, getDistance(), lightKind())
    }

    override fun doAttach() {
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.landscapeChanged || delta.lightChanged) updateLight()
    }
}
