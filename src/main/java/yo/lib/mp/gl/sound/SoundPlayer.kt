/*
 * Base of a landscape's sound players: they share one SoundContext and play short sounds through
 * its pool; update() makes a player follow the context's conditions.
 */
package yo.lib.mp.gl.sound

import soundengine.SoundPool

open class SoundPlayer(val soundContext: SoundContext) {
    val pool: SoundPool
        get() = soundContext.pool

    open fun update() {
    }
}
