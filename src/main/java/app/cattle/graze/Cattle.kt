/*
 * Base class for grazing creatures. It owns a HeadCattleBehavior head script and an optional tail
 * script. Setting isHeadDown plays a head animation on track 1. Assigning tailScript cancels the
 * old script if it is running and wires the new one, starting it unless the creature is disposed.
 * onSetup restarts the head and creates the tail, doAdded passes the ticker to both, and dispose
 * cancels both before calling super.
 */
package app.cattle.graze

import arena.script.Arena
import creature.Creature
import delegates.Delegation
import kotlin.random.Random

abstract class Cattle(arena: Arena) : Creature(arena) {
    var isHeadDown: Boolean by Delegation.observable(
        false
    ) { value -> playHeadSound(this, value) }

    private val headCommand: HeadCattleBehavior

    init {
        headCommand = HeadCattleBehavior()
        headCommand.actor = this
    }

    var tailScript: ScriptCattleTail? by Delegation.observableChange<ScriptCattleTail?>(
        null
    ) { oldValue, newValue -> switchTailScript(this, oldValue, newValue) }

    /**
     * true (head down) plays "graze/tracks/head/start" and false plays "graze/tracks/head/end", both
     * on track 1, as HeadLiftCommand lowers and raises it.
     */
    private fun playHeadSound(cattle: Cattle, head: Boolean) {
        var trackIndex = 1
        var animationName = "graze/tracks/head/end"
        if (head) {
            animationName = "graze/tracks/head/start"
        }
        cattle.playAnimation(trackIndex, animationName)
    }

    private fun switchTailScript(
        cattle: Cattle,
        oldItem: ScriptCattleTail?,
        newItem: ScriptCattleTail?
    ) {
        if ((oldItem != null) && oldItem.running) {
            oldItem.cancel()
        }
        if (newItem != null) {
            newItem.actor = cattle
            newItem.setTicker(cattle.getTicker())
            // A disposed creature still gets the new script wired to it, but the script is not
            // started.
            if (cattle.isDisposed() == false) {
                newItem.start()
            }
        }
    }

    fun getHeadCommand(): HeadCattleBehavior {
        return this.headCommand
    }

    override fun dispose() {
        tailScript?.cancel()
        // Assigning null goes through switchTailScript, which cancels the old script only if it is
        // still running.
        this.tailScript = null

        if (headCommand.running) {
            headCommand.cancel()
        }
        super.dispose()
    }

    override fun doAdded() {
        super.doAdded()
        headCommand.setTicker(getTicker())
        tailScript?.setTicker(getTicker())

    }

    override fun onSetup() {
        super.onSetup()

        // Cancelling first makes a repeated setup restart the head script instead of starting it
        // twice.
        headCommand.cancel()
        headCommand.start()

        tailScript = createTailScript()
    }

    protected abstract fun createTailScript(): ScriptCattleTail?

    fun isEating(): Boolean {
        // Eating depends only on the sun angle, not on the current activity.
        return isLowSunAngle()
    }

    fun isNotWinter(): Boolean {
        return getContext().getModel().getSeasonId() != "winter"
    }

    companion object {
        fun randomGrazeDelay(): Long {
            // LongRange is inclusive, so the delay is any value from 0 to 60000.
            val range = LongRange(0L, 60000L)
            return range.random(Random)
        }
    }
}
