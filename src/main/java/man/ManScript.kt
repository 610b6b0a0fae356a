/*
 * Steps a man's scene is built of. AnimScript plays one clip of the given body part: "all" is the
 * whole figure, so the hand and head layers (tracks 1 to 4) are emptied and the clip alone drives
 * him; with queue set it goes behind the clip now playing.
 */
package man

import arena.command.PlayAnimationCommand

object ManScript {
    class AnimScript(animName: String, private val part: String, queue: Boolean = false) :
        PlayAnimationCommand(animName, queue) {
        override fun start() {
            if (part == "all") {
                for (track in 1..4) spine.clearTrack(track)
            }
            super.start()
        }
    }
}
