/*
 * Colour transforms of actors: a 4x5 matrix (rows r, g, b, a; four factors and an offset). The
 * landscape has no light model yet, so lighting leaves the transform as it is.
 */
package landscape

import yo.lib.mp.gl.landscape.context.LandscapeContext

fun applyLightColorTransform(context: LandscapeContext, transform: FloatArray, distance: Float, kind: String? = null) {
}
