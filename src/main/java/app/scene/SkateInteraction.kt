/*
 * A skating session on the arena's ice, started when the skater steps on and stopped when the
 * scene ends. Anim is a skating clip of the session: it plays on the skater and the step ends with
 * the clip.
 */
package app.scene

import arena.command.PlayAnimationCommand
import arena.script.Arena

class SkateInteraction(val arena: Arena) {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    class Anim(val interaction: SkateInteraction, animName: String) : PlayAnimationCommand(animName)
}
