/*
 * The UFO sets an abducted actor down: the actor reappears at the given point (world x, z), the
 * release sound plays, and the activity the abduction gave the actor and the UFO ends.
 */
package ufo

import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import geom.Vector2

class UfoReleaseScript(private val point: Vector2, private val activityId: String) : ScriptArenaActor("ufo_release") {
    private var soundPath: String? = null

    fun setSoundPath(path: String) {
        soundPath = path
    }

    override fun onStart() {
        super.onStart()
        val a = arenaActor
        a.worldX = point.x
        a.worldZ = point.y
        a.isVisible = true
        soundPath?.let { gameContext.playSound(it) }
        // The abduction's activity ends for the actor and for the UFO, which may then take another.
        listOfNotNull(a, spineStage.getChildByNameOrNull("ufo") as? ArenaActor).forEach { if (it.activity == activityId) it.exitActivity() }
    }
}
