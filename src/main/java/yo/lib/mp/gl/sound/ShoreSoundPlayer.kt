/*
 * Water lapping at the shore: a loop at 0.3 in calm that grows with the wind, silent while the
 * water is frozen (-2 degrees C or colder).
 */
package yo.lib.mp.gl.sound

class ShoreSoundPlayer(soundContext: SoundContext) : LoopSoundPlayer(soundContext, "core/shore_loop.ogg") {
    override fun volume(): Float =
        if (soundContext.temperature <= -2f) 0f else 0.3f + soundContext.windSpeed / 20f
}
