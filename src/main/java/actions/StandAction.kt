/*
 * The actor stops (off a walk, in its stand clip) and stands still for a moment (one to three
 * seconds of script time, or as long as asked); a looped stand is an animal's pause between its own
 * doings (5 to 30 s, PauseTimes) or lasts until the script moves on, whichever comes first.
 */
package actions

import arena.command.ScriptCommand
import kotlin.random.Random
import timing.PauseTimes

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
        // Off a walk, it stops in its stand clip (the walk clip loops on otherwise).
        if (spine.getFirstTrackName().startsWith("walk/")) spine.setStand()
        remaining = if (!seconds.isNaN()) seconds else if (looped) PauseTimes.randomPause() / 1000f else 1f + Random.nextFloat() * 2f
        super.start()
    }

    override fun update(delta: Float) {
        remaining -= delta
        if (remaining <= 0f || isNextRequested) finish()
    }

    companion object {
        /** A stand of [seconds] seconds. */
        fun create(seconds: Int): StandAction = StandAction().also { it.seconds = seconds.toFloat() }
    }
}
