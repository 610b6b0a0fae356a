/*
 * The landscape's light as an animal's body needs it: the colour of its shadow, which fades as the
 * sun goes down (no shadow at night).
 */
package creature

import yo.lib.mp.gl.landscape.context.LandscapeContext

class LightModel(private val context: LandscapeContext) {
    /** RGBA of the shadow: black, half opaque in full sun, clear once the sun is 6 degrees down. */
    fun getShadowColor(): FloatArray {
        val elevation = context.getModel().getSun().position.elevation.toFloat()
        val light = ((elevation + 6f) / 36f).coerceIn(0f, 1f)
        return floatArrayOf(0f, 0f, 0f, 0.5f * light)
    }
}
