/*
 * The actor stops and stands still for a moment (one to three seconds of script time, or as long
 * as asked); a looped stand lasts until the script moves on.
 */
package actions

import arena.command.ScriptCommand
import kotlin.random.Random

class StandAction : ScriptCommand() {
    override val name: String
        get() = "stand"

    private var remaining = 0f
    private var seconds = Float.NaN
    private var looped = false

    fun setLooped(value: Boolean) {
        looped = value
    }

    override fun start() {
        spine.isMoving = false
        remaining = if (seconds.isNaN()) 1f + Random.nextFloat() * 2f else seconds
        super.start()
    }

    override fun update(delta: Float) {
        remaining -= delta
        if (remaining <= 0f && !looped || isNextRequested) finish()
    }

    companion object {
        /** A stand of [seconds] seconds. */
        fun create(seconds: Int): StandAction = StandAction().also { it.seconds = seconds.toFloat() }
    }
}
