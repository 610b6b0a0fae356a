/*
 * Sound calls of the scripts on their landscape: a sound at a given volume, and a sound that
 * starts after a delay (posted to the arena's thread).
 */
package behavior

import rs.core.thread.ThreadManager
import arena.script.Landscape

fun Landscape.playSoundWithVolume(name: String, volume: Float) {
    playSound(name, volume)
}

fun Landscape.playSoundDelayed(delayMs: Long, name: String) {
    ThreadManager.getMainThread().postDelayed(delayMs) { playSound(name) }
}
