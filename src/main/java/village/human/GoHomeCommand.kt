/*
 * The human goes back into the house: he walks (or runs) to the house node, plays the clip of
 * going in, and is hidden inside when it ends.
 */
package village.human

import actions.WalkAction

class GoHomeCommand : WalkAction(HOME_NODE) {
    private var running = false
    private var entering = false
    private var persistent = false

    override val name: String
        get() = "goHome"

    override fun setRunning(value: Boolean) {
        super.setRunning(value)
        running = value
    }

    /** A persistent way home is walked to the end even when the scene is asked to move on. */
    fun setPersistent(value: Boolean) {
        persistent = value
    }

    override fun requestNext() {
        if (!persistent) super.requestNext()
    }

    override fun speed(): Float = if (running) super.speed() * 2f else super.speed()

    override fun update(delta: Float) {
        if (!entering) {
            super.update(delta)
            return
        }
        waitForTrackEnd(0, delta) { spine.isVisible = false }
    }

    override fun finish() {
        if (!entering && !isNextRequested) {
            // Arrived: the clip of going in plays before the command ends.
            entering = true
            spine.isMoving = false
            spine.setAnimation(0, HOME_IN, false)
            return
        }
        super.finish()
    }

    companion object {
        /** The navigation node at the house door. */
        const val HOME_NODE = 2
        const val HOME_IN = "home_in/default"
    }
}
