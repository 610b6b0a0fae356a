/*
 * Plays a sound file of the landscape at a volume.
 */
package arena.script

fun playSound(landscape: Landscape, path: String, volume: Float = 1f) = landscape.playSound(path, volume)
