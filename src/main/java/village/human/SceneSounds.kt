/*
 * The voice of the human playing a scene: a voice file is looked up in the human's own sound
 * folder (named after him) and played on the landscape.
 */
package village.human

import arena.script.ScriptArenaActor

class SceneSounds(private val scene: ScriptArenaActor) {
    fun resolveVoice(fileName: String): String = scene.arenaActor.getName() + "/" + fileName

    fun playVoice(path: String) {
        scene.gameContext.playSound(path)
    }
}
