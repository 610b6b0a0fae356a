/*
 * A human goes into the house: the home-in clip plays (grandpa's outfit may bring its own), then
 * the human is hidden and counts as gone from the scene.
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
            spine.exited()
        }
    }
}
