/*
 * Moves the actor through 3D world space while a spine animation plays, in one of two modes. With
 * a targetPos, start stretches the path to a whole number of animation loops, and each update
 * places the actor by loop progress. With only a direction, the actor travels at a fixed rate
 * until it leaves the screen. Track listeners increment loopCount, which update reads, so start
 * must run before update.
 */
package arena.command

import app.spine.ActivityParams
import util.Clock
import log.DebugLogger
import easing.Easing
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class Fly3dCommand(private val speed: Float) : ScriptCommand() {
    var frameSounds: Map<Int, String>? = null
    var trackIndex: Int = 0

    var animName: String? = null
    var targetPos: Vector3? = null
    var direction: Vector3? = null

    var easing: Easing? = null
    var easeDistance: Float = Float.NaN
    var distanceTravelled = 0f
    protected lateinit var track: SpineTrackEntry

    /**
     * trackDurationMs is set in start, and only when targetPos is non-null; before that this
     * throws. Example: a 500 ms track with speed 0.02 gives a loop distance of 10.
     */
    private fun getLoopDistance(): Float {
        if (trackDurationMs == -1L) {
            throw IllegalArgumentException("Failed requirement.")
        }
        return trackDurationMs * speed
    }

    /**
     * Requires frameSounds and an entry for trackIndex. That animation loops on the command's own
     * track, and every entry other than index 0 plays looped on the actor's track queue.
     */
    private fun createFrameTrack(): SpineTrackEntry {
        val frameSounds = requireNotNull(frameSounds)
        val animationName = frameSounds.getValue(trackIndex)
        val track = spine.startAnimation(trackIndex, animationName, true, timeScale = arenaActor.timeScale, delay = 0f)
        track.setListener { state, eventType, trackEntry, event -> countCycle(this, state, eventType, trackEntry, event) }
        for ((index, animation) in frameSounds) {
            if (index != 0) {
                arenaActor.trackQueue.play(
                    index,
                    ActivityParams(animation, true, startDelay = 0f, timeScale = arenaActor.timeScale)
                )
            }
        }
        return track
    }

    private fun countCycle(
        command: Fly3dCommand,
        state: SpineAnimationState,
        eventType: Int,
        trackEntry: SpineTrackEntry,
        event: String
    ) {
        // Only event type 3 counts a cycle; all other events are ignored.
        if (eventType == 3) {
            command.loopCount++
        }
    }

    fun createTrack(): SpineTrackEntry {
        val animationName = this.animName ?: this.defaultAnimationName
        // Played without looping, so restartOnCycle must start a new track after each cycle for
        // the motion to continue.
        val track = spine.startAnimation(trackIndex, animationName, false, timeScale = arenaActor.timeScale, delay = 0f)
        track.setListener { state, eventType, trackEntry, event -> restartOnCycle(this, state, eventType, trackEntry, event) }
        return track
    }

    private fun restartOnCycle(
        command: Fly3dCommand,
        state: SpineAnimationState,
        eventType: Int,
        trackEntry: SpineTrackEntry,
        event: String
    ) {
        if (eventType == 3) {
            command.loopCount++
            if (!command.isFinished) {
                // Replacing track here changes the entry that update reads trackTime from.
                command.track = command.createTrack()
            }
        }
    }

    open val defaultAnimationName: String get() = throw IllegalStateException("Not implemented")

    var reverse: kotlin.Boolean = false

    var loopCount = 0
    private lateinit var startPos: Vector3

    var totalDistance = 0f

    override fun finish() {
        // Clears the track before the base finish, so any track this command started stops with
        // it.
        spine.clearTrack(trackIndex)
        super.finish()
    }

    override val name get() = "fly_3d"

    var trackDurationMs = -1L
    override fun start() {
        startPos = arenaActor.arenaActor.worldPosition.copy()
        track = if (frameSounds != null) createFrameTrack() else createTrack()
        val targetPos = targetPos
        if (targetPos != null) {
            totalDistance = (targetPos - startPos).length()
            // Targets within 0.1 finish at once and skip super.start().
            if (totalDistance <= 0.1f) {
                finish()
                return
            }
            trackDurationMs = (track.trackDuration * 1000L).toLong()
            // adjust first loop distance
            val loopDistance = getLoopDistance()
            // Pads the path to a whole number of loops. Example: loop 10 and distance 25 give 25 %
            // 10 = 5 and padding 5, so distance becomes 30. An exact multiple such as 20 still
            // gets a full extra loop (10).
            val firstLoopDistance = loopDistance - totalDistance % loopDistance
            if (reverse) {
                // adjust start position
                startPos -= (targetPos - startPos) * (firstLoopDistance / totalDistance)
                totalDistance = (targetPos - startPos).length()
            } else {
                totalDistance += firstLoopDistance
            }
        }
        super.start()
    }

    override fun update(dt: Float) {
        val projector = arenaActor.arenaActor.requireProjector()
        val targetPos = targetPos
        if (targetPos == null) {
            val direction = this.direction ?: throw IllegalStateException("Required value was null.")
            // Distance per frame is dt × speed × 1000 × the clock speed factor, the same
            // millisecond-based rate used by getLoopDistance.
            val step = dt * speed * 1000f * Clock.getSpeedScale()
            distanceTravelled += step
            var distance = distanceTravelled
            if (!easeDistance.isNaN()) {
                val t = distanceTravelled / easeDistance
                if (t < 1.0f) {
                    // Within easeDistance the raw distance is scaled by the eased fraction.
                    // Example: easeDistance 100, 50 travelled, linear ease: 50 × 0.5 = 25. Past
                    // easeDistance the full distance is used.
                    distance = distanceTravelled * (easing?.ease(t) ?: t)
                }
            }
            arenaActor.arenaActor.worldPosition = startPos + direction * distance
            val screenDir = projector.project(
                Vector2(
                    direction.x,
                    direction.y
                ), arenaActor.arenaActor.worldZ
            )
            // This is the only way the direction mode ends.
            if (spine.isLeavingScreen(screenDir)) {
                finish()
                return
            }
        } else {
            val entry = track
            // loop track
            val tLoop = entry.trackTime / entry.trackDuration % 1.0f
            // Progress is completed loops plus the current loop fraction, times the loop distance,
            // over the padded total. Example: loopCount 1, tLoop 0.5, loop 10, factor 1, total 30
            // gives t = 0.5.
            val t = (loopCount + tLoop) * getLoopDistance() * Clock.getSpeedScale() / totalDistance
            if (t.isNaN()) {
                DebugLogger.putFloat("tLoop", tLoop)
                DebugLogger.putFloat("loopDistance", getLoopDistance())
                DebugLogger.putFloat("totalDistance", totalDistance)
                throw IllegalStateException("t is NaN")
            }
            val pos = startPos + (targetPos - startPos) * (easing?.ease(t) ?: t)
            if (pos.x.isNaN()) {
                throw IllegalStateException("pos.x is NaN")
            }
            arenaActor.arenaActor.worldPosition = pos
            if (t >= 1) {
                // Snaps to the exact target so an overshoot (t > 1) or the easing result cannot
                // leave the actor off it.
                arenaActor.arenaActor.worldPosition = targetPos
                finish()
            }
        }
    }
}
