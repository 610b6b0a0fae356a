/*
 * Plays clips on the tracks of a script's actor. A play replaces the track's clip, or with queue
 * set goes behind it after its start delay. A NaN time scale or mix duration is asked of the
 * script (getSpeedFor, getMixDuration). Played clips are recorded on the actor's track.
 */
package arena.script

import app.spine.ActivityParams
import rs.lib.mp.spine.SpineTrackEntry

class SpineHelper(private val script: ScriptArenaActor) {
    fun play(trackIndex: Int, params: ActivityParams): SpineTrackEntry {
        val actor = script.arenaActor
        val state = actor.spineObject.getState()
        val current = actor.getTrackName(trackIndex)
        val entry = if (params.queue && state.getCurrent(trackIndex) != null) {
            state.addAnimation(trackIndex, params.name, params.loop, if (params.startDelay.isNaN()) 0f else params.startDelay)
        } else {
            state.setAnimation(trackIndex, params.name, params.loop)
        }
        entry.setTimeScale(if (params.timeScale.isNaN()) script.getSpeedFor(trackIndex, params.name) else params.timeScale)
        entry.setMixDuration(if (params.mixDuration.isNaN()) script.getMixDuration(current, params.name) else params.mixDuration)
        actor.doTrackComplete(trackIndex, params, entry)
        if (actor.getTrack(trackIndex) == null || !params.queue) {
            actor.setTrackAnimation(trackIndex, params.name, entry)
        }
        return entry
    }

    /** Like play, but does nothing when the actor's skeleton lacks the clip. */
    fun add(trackIndex: Int, params: ActivityParams): SpineTrackEntry? {
        if (!script.arenaActor.spineObject.getState().hasAnimation(params.name)) return null
        return play(trackIndex, params)
    }

    /** Plays [name] on the track now. */
    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry = play(trackIndex, ActivityParams(name, loop))

    /** Plays [name] on the track, after the current clip when [queue] is set. */
    fun addAnimation(trackIndex: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry =
        play(trackIndex, ActivityParams(name, loop, queue))

    /** Sets the time scale of the clip on [trackIndex], if any. */
    fun setSpeedOnTrack(trackIndex: Int, speed: Float) {
        script.arenaActor.getTrack(trackIndex)?.setTimeScale(speed)
    }

    fun isFree(trackIndex: Int): Boolean = script.arenaActor.getTrack(trackIndex) == null

    fun clearTrack(trackIndex: Int, mixDuration: Float) {
        script.arenaActor.stopAnimation(trackIndex, mixDuration)
    }

    /** Empties every track of the actor. */
    fun clear() {
        script.arenaActor.clearAllTracks()
    }
}

/** Plays [name] on [trackIndex] at once, replacing the track's clip. */
fun SpineHelper.setTrackAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry? =
    play(trackIndex, ActivityParams(name, loop))
