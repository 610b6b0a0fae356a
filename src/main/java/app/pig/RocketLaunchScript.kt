/*
 * Plays the pig's rocket launch act: the pig is placed and made to glow, two lead-in clips play,
 * and then a launch clip plays while the rocket runs its own countdown animation. Spine event
 * listeners on track 5 of both animations trigger one-shot sounds. When the launch track passes
 * frame 200, onTick starts a wind loop once and fades it out over time. The loop is muted while
 * the activity is disabled and is released in onFinish.
 */
package app.pig

import creature.IdleActivity
import app.util.AnimationNames
import arena.command.PlayAnimationCommand
import time.ClockUtils
import geom.Vector3
import location.LocationExit
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundFactory
import sound.SoundHandle
import sound.SoundSettings
import kotlin.math.max
import kotlin.math.min

class RocketLaunchScript : IdleActivity("pig_rocket_launch") {
    private var windLoop: SoundHandle? = null
    private var windStartTime = 0L
    /**
     * Set only when the launch clip's command reports its track entry. onTick reads its frame to
     * decide when to start the wind.
     */
    private var currentTrack: SpineTrackEntry? = null

    companion object {
        private val actionClips = AnimationNames.numbered("scene/cosmonaut/action_", 3, 1)
    }

    val pig: PigActor
        get() = getVillage().pig

    override fun onFinish() {
        pig.glowVisible = false

        windLoop?.release()
        windLoop = null
    }

    /**
     * Updates the wind mute only after start. Before that, no loop exists and onTick applies the
     * state when it creates one.
     */
    override fun onEnabledChanged(enabled: Boolean) {
        if (isStarted) {
            updateWindLoop()
        }
    }
    override fun onStart() {
        pig.lastTime = ClockUtils.now()
        if (!pig.isSpawnLocked()) {
            pig.spawn()
        }
        pig.setDirection(2)
        pig.glowVisible = true
        val position = Vector3(-75f, 29f, 1221f)
        pig.worldPosition = position
        addPlayBlended(actionClips[0])
        addPlayBlended(actionClips[1])
        playLaunchSequence()
        // A background task is attached only when sunAltitude is below −6 and sound is not muted
        // in settings.
        if (pig.getSunElevation() < -6.0) {
            if (SoundSettings.volume > 0f) {
                attach(PigSputnikScript())
            }
        }
        attach(LocationExit())
    }

    override fun onTick(currentMs: Long) {
        val track = currentTrack
        // The windLoop == null check makes the loop start only once, on the first tick after the
        // launch track passes frame 200.
        if (track != null && windLoop == null && track.currentFrame > 200) {
            windStartTime = ClockUtils.now()
            val loop = SoundFactory.create(gameContext.context.soundManager, "core/wind_loop.ogg")
            loop.play()
            windLoop = loop
            updateWindLoop()
        }

        // The wind fades out over 3.5 seconds after it starts
        windLoop?.let { l ->
            val windFactor = min(1f, max(0f, (3500L - (ClockUtils.now() - windStartTime)) / 3500f))
            l.setVolume(windFactor * 4)
        }
    }

    private fun playLaunchSequence() {
        // The rocket's countdown callback is queued just before the launch clip command, so both
        // animations begin together when the queue reaches them.
        addCallback { playCountdownAnimation() }
        PlayAnimationCommand(actionClips[2]).apply {
            onStart = {
                attachTrackListener(it)
            }
        }.let {
            add(it)
        }
    }

    private fun playCountdownAnimation() {
        getVillage().tractor.spineObject.state.playAnimation("scene/cosmonaut/action_3").setListener(::playCountdownSound)
    }

    private fun playCountdownSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, type: String) {
        // Only track 5 events make sound: "countdown" and "chimney" map to sound names, and any
        // other event type is ignored.
        if (trackIndex == 5) {
            val sound = when (type) {
                "countdown" -> "village/countdown-beep"
                "chimney" -> "village/door_open_2.ogg"
                else -> null
            }
            sound?.let {
                gameContext.playSound(it, volume = 1f)
            }
        }
    }

    private fun attachTrackListener(trackEntry: SpineTrackEntry) {
        currentTrack = trackEntry
        trackEntry.setListener(::playCraneFallSound)
    }

    private fun playCraneFallSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, type: String) {
        // The launch clip's listener reacts only to "crane_fall" events on track 5.
        if (trackIndex == 5) {
            val sound = when (type) {
                "crane_fall" -> "village/snowball_hit_hard"
                else -> null
            }
            sound?.let {
                gameContext.playSound(it, volume = 1f)
            }
        }
    }

    private fun updateWindLoop() {
        windLoop?.isMuted = !isEnabled
    }
}
