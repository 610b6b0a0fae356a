/*
 * An activity of the village level played in rounds: onStart queues its opening, then each time
 * the queue runs dry a round is queued by onUpdate, while rounds are left (up to the maximum; after
 * the first, each one only with the activity's probability and if it is repeatable); then onEnd
 * queues the ending, and the activity finishes once that has played. Its flags come from whoever
 * starts it.
 */
package app.level

import arena.script.Arena
import creature.IdleActivity
import kotlin.random.Random

abstract class LevelActivity(id: String) : IdleActivity(id) {
    private var repeatable = false
    private var maxRepeats = 1
    private var probability = 1f
    private var repeatIndex = 0
    private var ended = false

    fun setRepeatable(value: Boolean) {
        repeatable = value
    }

    fun setMaxRepeats(value: Int) {
        maxRepeats = value
    }

    fun setProbability(value: Float) {
        probability = value
    }

    /** The round being queued, from 0. */
    fun getRepeatIndex(): Int = repeatIndex

    /** The rounds left at most, the one being queued included. */
    fun getRepeatsLeft(): Int = maxRepeats - repeatIndex

    fun getBaseArena(): Arena = arena

    fun hasFlag(mask: Int): Boolean = hasActionFlag(mask)

    override fun onStarting() {
        repeatIndex = 0
        ended = false
        super.onStarting()
    }

    override fun onIdle() {
        if (ended) {
            finish()
            return
        }
        val another = repeatIndex == 0 || repeatable && Random.nextFloat() < probability
        if (repeatIndex < maxRepeats && another) {
            onUpdate()
            repeatIndex++
        } else {
            ended = true
            onEnd()
        }
    }

    protected open fun onUpdate() {}

    protected open fun onEnd() {}
}
