/*
 * Stand-in for the engine's water sheet: one band of moving ripples drawn from a texture into a
 * reflection, with its gap, period, velocity, direction, size, position, alpha, distance, ripple
 * strength and wind factor. It keeps these values; nothing is drawn.
 */
package water

import rs.lib.mp.pixi.SubTexture

class WaterSheet(val texture: SubTexture) {
    var periodMs = 0L
    var velocity = 0f
    private var gap = 0f
    private var direction = 0f
    private var width = 0f
    private var x = 0f
    private var height = 0f
    private var alphaPercent = 100f
    private var distance = 0f
    private var strength = 0f
    private var windFactor = 0f

    fun setGap(value: Float) { gap = value }
    fun setDirection(value: Float) { direction = value }
    fun setWidth(value: Float) { width = value }
    fun setX(value: Float) { x = value }
    fun setHeight(value: Float) { height = value }
    fun getHeight(): Float = height
    fun setAlphaPercent(value: Float) { alphaPercent = value }
    fun setDistance(value: Float) { distance = value }
    fun setStrength(value: Float) { strength = value }
    fun getStrength(): Float = strength
    fun setWindFactor(value: Float) { windFactor = value }
    fun getWindFactor(): Float = windFactor

    fun copy(): WaterSheet = WaterSheet(texture).also {
        it.periodMs = periodMs
        it.velocity = velocity
        it.gap = gap
        it.direction = direction
        it.width = width
        it.x = x
        it.height = height
        it.alphaPercent = alphaPercent
        it.distance = distance
        it.strength = strength
        it.windFactor = windFactor
    }
}
