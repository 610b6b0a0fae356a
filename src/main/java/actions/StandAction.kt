/*
 * The actor stops and stands still for a moment (one to three seconds of script time).
 */
package actions

import arena.command.ScriptCommand
import kotlin.random.Random

class StandAction : ScriptCommand() {
    override val name: String
        get() = "stand"

    private var remaining = 0f

    override fun start() {
        spine.isMoving = false
        remaining = 1f + Random.nextFloat() * 2f
        super.start()
    }

    override fun update(delta: Float) {
        remaining -= delta
        if (remaining <= 0f || isNextRequested) finish()
    }
}
