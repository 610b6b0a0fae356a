/*
 * The wind: a loop that is silent below 3 m/s and grows to full volume at 15 m/s.
 */
package yo.lib.mp.gl.sound

import math.MathUtil
import wind.WindModel

class WindSoundPlayer(soundContext: SoundContext, private val wind: WindModel) : LoopSoundPlayer(soundContext, "core/wind_loop.ogg") {
    override fun volume(): Float = MathUtil.map(Math.abs(wind.speed), 3f, 15f, 0f, 1f)

    fun setLandscapeName(name: String) {
        stream.setLandscapeName(name)
    }

    fun start() {
        stream.start()
    }

    fun dispose() {
        stream.dispose()
    }
}
