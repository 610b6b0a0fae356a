/*
 * Stand-in for the engine's smoke sprite: puffs of one texture rising within a radius, at an
 * intensity, tinted by a colour transform. It keeps its play state, radius, intensity and puff
 * count (fill makes the puffs, clear removes them); nothing is drawn.
 */
package effects

import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SubTexture

class SmokeSprite(texture: SubTexture) : Sprite(texture) {
    private var play = false
    private var radius = 0f
    private var intensity = 0f
    var puffCount = 0
        private set
    private val colorTransform = FloatArray(3) { 1f }
    var appliedColor = FloatArray(3) { 1f }
        private set

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
    }

    fun getRadius(): Float = radius

    fun setRadius(value: Float) {
        radius = value
    }

    fun setIntensity(value: Float) {
        intensity = value
    }

    fun fill() {
        puffCount = Math.max(1, intensity.toInt())
    }

    fun clear() {
        puffCount = 0
    }

    override fun requestColorTransform(): FloatArray = colorTransform

    fun applyColorTransform() {
        appliedColor = colorTransform.copyOf()
    }

    override fun dispose() {
        clear()
        play = false
        super.dispose()
    }
}
