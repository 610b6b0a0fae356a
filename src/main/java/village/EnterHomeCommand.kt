/*
 * A human goes into the house: the home-in clip plays (grandpa's outfit may bring its own), then
 * the human is hidden, the scene ends and the human counts as gone from the scene.
 */
package village

import arena.command.ScriptCommand
import grandpa.Grandpa

class EnterHomeCommand : ScriptCommand() {
    override val name: String
        get() = "enter_home"

    override fun start() {
        super.start()
        spine.isMoving = false
        val clip = (spine as? Grandpa)?.homeAnimations?.homeIn ?: "home_in/default"
        spine.startAnimation(0, clip, false)
    }

    override fun update(delta: Float) {
        waitForTrackEnd(0, delta) {
            spine.isVisible = false
            // The scene ends as the human goes in, before the human is marked gone (unless given a
            // next script meanwhile): a human's exit resets him, which would cancel that script.
            finish()
            arenaActor.finish()
            if (spine.getCurrentScript()?.isRunning != true) spine.exited()
        }
    }
}
