/*
 * The skating on the village's ice, shared by the skaters of a scene: each PlayAnimAction plays a
 * skater's clip and makes it the figure being skated; finish ends the skating (no figure after it).
 */
package village.human

import app.level.VillageArena
import arena.command.PlayAnimationCommand

class SkatingPlayer(val arena: VillageArena) {
    /** The figure being skated now, or null before the first and after finish. */
    var figure: String? = null
        private set
    var isFinished = false
        private set

    /** Starts (or starts again) the skating of a scene. */
    fun attach() {
        isFinished = false
    }

    fun finish() {
        isFinished = true
        figure = null
    }

    class PlayAnimAction(private val player: SkatingPlayer, private val anim: String) : PlayAnimationCommand(anim) {
        override fun start() {
            if (!player.isFinished) player.figure = anim
            super.start()
        }
    }
}
