/*
 * Creaking wood in strong wind: a loop heard from 8 m/s, louder as the wind grows to 20 m/s.
 */
package yo.lib.mp.gl.sound

import math.MathUtil

class CreakSoundPlayer(soundContext: SoundContext) : LoopSoundPlayer(soundContext, "core/creak_loop.ogg") {
    override fun volume(): Float =
        if (soundContext.windSpeed < 8f) 0f else MathUtil.map(soundContext.windSpeed, 8f, 20f, 0.3f, 1f)
}
