/*
 * Sound options: the landscape sound volume, 0..1.
 */
package yo.lib.mp.model.options

import yo.core.options.floatPref

object SoundOptions {
    var volume by floatPref("sound_volume", 1f)
}
