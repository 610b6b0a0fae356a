/*
 * A step of a human's scene that sets off its walk: the walk's start clip of the current gait
 * plays once (when the skeleton has one), then the scene goes on.
 */
package village.human

import arena.command.ScriptCommand

class StartAction : ScriptCommand() {
    override val name: String
        get() = "start"

    override fun start() {
        super.start()
        val clip = spine.gaitAnimation("start")
        if (!spine.spineObject.getState().hasAnimation(clip)) {
            finish()
            return
        }
        spine.startAnimation(0, clip, false)
    }

    override fun update(delta: Float) {
        waitForTrackEnd(0, delta)
    }
}
