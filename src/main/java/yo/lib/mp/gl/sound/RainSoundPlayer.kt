/*
 * The rain: a loop heard while it rains (not while it snows).
 */
package yo.lib.mp.gl.sound

class RainSoundPlayer(soundContext: SoundContext) : LoopSoundPlayer(soundContext, "core/rain_loop.ogg") {
    override fun volume(): Float = if (soundContext.isRain) 0.7f else 0f
}
