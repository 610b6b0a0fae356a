/*
 * Frogs of the pond: a loop heard in spring and summer when the sun is lower than 5 degrees and it
 * is warmer than 10 degrees C.
 */
package yo.lib.sound

import yo.lib.mp.gl.sound.LoopSoundPlayer
import yo.lib.mp.gl.sound.SoundContext

class PondSoundController(soundContext: SoundContext) : LoopSoundPlayer(soundContext, "core/frogs_loop.ogg") {
    override fun volume(): Float {
        val c = soundContext
        val warmSeason = c.seasonId == "spring" || c.seasonId == "summer"
        return if (warmSeason && c.sunElevation < 5f && c.temperature > 10f) 0.5f else 0f
    }
}
