/*
 * A named set of walk clips and the listeners told about them: whoever plays a walk clip of the
 * set reports it through walkStarted and walkFinished, and every listener hears of it. The set
 * also carries its walk's measures: the moving clip, the step length and pace, and the feet
 * heights and step offsets per angle type and side.
 */
package animation

import activity.ActivityType
import app.spine.LegSelector
import arena.script.DirectionHelper
import command.Command
import rs.lib.mp.spine.SpineTrackEntry

open class AnimationBuilder(val name: String) : ActivityType {
    private val listeners = ArrayList<Animations.Listener>()

    var movingWalkAnim: String? = null
        private set
    var stepLength = 0f
        private set
    var walkCyclesPerSecond = 0
        private set
    var halfsPerSec = 0
        private set
    var feetAbsoluteStartHeight: LegSelector? = null
        private set
    var feetAbsoluteHeight: LegSelector? = null
        private set
    var standardStepZ: Map<DirectionHelper.AngleType, Map<DirectionHelper.Side, LegSelector>> = emptyMap()
        private set
    var standardFeetHeight: Map<DirectionHelper.AngleType, Map<DirectionHelper.Side, LegSelector>> = emptyMap()
        private set

    fun setMovingWalkAnim(value: String) {
        movingWalkAnim = value
    }

    fun setStepLength(value: Float) {
        stepLength = value
    }

    fun setWalkCyclesPerSecond(value: Int) {
        walkCyclesPerSecond = value
    }

    fun setHalfsPerSec(value: Int) {
        halfsPerSec = value
    }

    fun setFeetAbsoluteStartHeight(value: LegSelector) {
        feetAbsoluteStartHeight = value
    }

    fun setFeetAbsoluteHeight(value: LegSelector) {
        feetAbsoluteHeight = value
    }

    fun setStandardStepZ(value: Map<DirectionHelper.AngleType, Map<DirectionHelper.Side, LegSelector>>) {
        standardStepZ = value
    }

    fun setStandardFeetHeight(value: Map<DirectionHelper.AngleType, Map<DirectionHelper.Side, LegSelector>>) {
        standardFeetHeight = value
    }

    fun addListener(listener: Animations.Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Animations.Listener) {
        listeners.remove(listener)
    }

    fun walkStarted(command: Command, walkTrack: SpineTrackEntry, runCount: Int) {
        listeners.toList().forEach { it.onWalk(command, walkTrack, runCount) }
    }

    fun walkFinished() {
        listeners.toList().forEach { it.onFinish() }
    }
}
