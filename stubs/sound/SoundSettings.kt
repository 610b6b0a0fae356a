/*
 * Stand-in for the engine's sound settings: the master volume the user chose (0..1).
 */
package sound

object SoundSettings {
    var volume = 1f
}
