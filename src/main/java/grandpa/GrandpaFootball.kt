/*
 * A football juggling routine for the grandpa, driven one onIdle call at a time. onStart empties
 * tracks 3 and 4 and plays an opening clip unless action flag 1 is set. Each onIdle call then
 * queues one of four things: a finish, a space-kick sequence, a switch to heading, or another foot
 * loop. kickType is the only state carried between calls, and a head phase is always undone by
 * head_to_foot before foot play or a finish is queued. onAnimationEvent turns spine events into
 * sounds through EVENT_SOUNDS.
 */
package grandpa

import app.util.AnimationNames
import arena.script.ScriptTarget
import arena.command.PlayAnimationCommand
import kotlin.random.Random
import sound.SoundNames
import rs.lib.mp.spine.SpineTrackEntry
import app.script.Script
import task.BackgroundTask
import geom.Direction

class GrandpaFootball() : GrandpaBase("grandpa_football") {
    private val lazyState = lazy { FootballState() }

    override val target: ScriptTarget
        get() = lazyState.value

    override fun canPlayWalkAnim(baseAnim: String): Boolean {
        return false
    }

    /**
     * Counts onIdle calls, so the routine can't finish before the fourth call.
     */
    private var tickCount = 0

    private enum class KickType {
        FOOT,
        HEAD,
    }

    private var kickType: KickType = KickType.FOOT

    override fun onStart() {
        arenaActor.stopAnimation(3)
        arenaActor.stopAnimation(4)

        if (!hasActionFlag(1)) {
            addPlayBlended("football/start")
        }
    }

    override fun onIdle() {
        val rnd = Random

        // 30% chance to finish football
        val FINISH_PROBABILITY = 0.3f
        // The pre-increment counts this call, so the test first passes on the fourth call. From
        // then on each call finishes with a 30% chance.
        if (++tickCount > 3 && rnd.nextFloat() < FINISH_PROBABILITY) {
            // A finish queued while heading is preceded by the transition back to foot.
            if (kickType == KickType.HEAD) {
                addPlayBlended("football/head_to_foot")
            }
            addPlayBlended(FINISH_ANIMS.random(rnd))
            // The return keeps any loop from being queued after the finish clip.
            proceed()
            return
        }

        if (kickType == KickType.FOOT) {
            // 10% chance to start space kick if not already head-playing
            val SPACE_KICK_PROBABILITY = 0.1f
            // Each non-finishing foot call works out as a 10% space kick, 36% head switch (40% of
            // the other 90%) and 54% foot loop.
            if (rnd.nextFloat() < SPACE_KICK_PROBABILITY) {
                addPlayBlended("football/space_kick/start")
                addPlayBlended("football/space_kick/wait_ball")
                // The phone clip appears half the time, between waiting for the ball and the end
                // clip.
                if (rnd.nextFloat() < 0.5f) {
                    addPlayBlended("football/space_kick/call_phone")
                }
                val endCommand = PlayAnimationCommand("football/space_kick/end")
                // The end clip carries onSpaceKickEnd as its event handler, which calls
                // arenaActor.finishAnimation.
                endCommand.onEvent = { onSpaceKickEnd(endCommand.currentEntry!!) }
                addCommand(endCommand)
                kickType = KickType.FOOT
                return
            }

            // 40% probability to switch to head kick from foot kick
            val HEAD_SWITCH_PROBABILITY = 0.4f
            if (rnd.nextFloat() < HEAD_SWITCH_PROBABILITY) {
                kickType = KickType.HEAD
                addPlayBlended(if (rnd.nextFloat() < 0.5f) "football/foot_to_head_mega" else "football/foot_to_head")
                // The head loop is a background task at priority 1 and weight 0.5, against 0.8 for
                // the foot loop.
                val headLoop = BackgroundTask(LOOP_HEAD_ANIMS.random(rnd))
                headLoop.priority = 1
                headLoop.weight = 0.5f
                addScript(headLoop)
                return
            }
        }

        // On entry in HEAD state this always runs, so heading lasts exactly one idle call before
        // the routine returns to foot.
        if (kickType == KickType.HEAD) {
            kickType = KickType.FOOT

            addPlayBlended("football/head_to_foot")
        }

        // continue foot routine
        val footLoop = BackgroundTask("football/loop_foot")
        footLoop.priority = 1
        footLoop.weight = 0.8f
        addScript(footLoop)

        // A kick clip follows 80% of foot loops, split evenly: 40% kick_ass, 40% kick_heel.
        if (rnd.nextFloat() < 0.8f) {
            addPlayBlended(if (rnd.nextFloat() < 0.5f) "football/kick_ass" else "football/kick_heel")
        }
    }

    private fun onSpaceKickEnd(track: SpineTrackEntry) {
        grandpa.resetTrack()
    }

    override fun onAnimationEvent(track: SpineTrackEntry, eventName: String) {
        val animationName = track.animationName

        // Events missing from EVENT_SOUNDS stay silent. "kick" plays at 0.2 volume, "header" at
        // 0.1, and every other mapped event at 1.
        EVENT_SOUNDS[eventName]?.let { soundName ->
            var volume = 1f
            when (eventName) {
                "kick" -> volume = 0.2f
                "header" -> {
                    // A header inside space_kick/end keeps full volume and gets its sound replaced
                    // below.
                    if (animationName != "football/space_kick/end") {
                        volume = 0.1f
                    }
                }
            }

            // Override sound for space kick end header.
            val adjustedSound = if (animationName == "football/space_kick/end" && eventName == "header") {
                "village/snowball_hit_hard"
            } else {
                soundName
            }

            gameContext.playSound(adjustedSound, volume = volume)
        }
    }

    private inner class FootballState : ScriptTarget() {
        override val owner: Script
            get() = this@GrandpaFootball

        /**
         * These values are set once, on the first read of target, since the lazy holder builds a
         * single FootballState.
         */
        init {
            frameIndex = SoundNames.pick(arrayOf(5, 46))
            setDirection(Direction.random())
            setLoop(false)
        }
    }

    companion object {
        private val EVENT_SOUNDS = mapOf(
            "kick" to "core/soccer_kick",
            "power_kick" to "core/soccer_kick",
            "kick_ass" to "village/boing",
            "header" to "core/soccer_kick",
            "ask" to "village/grandpa_football_ask_long",
            "reply" to "village/alien_reply",
            "tap" to "village/feature_phone_tap",
            "fall" to "village/snowball_hit_hard",
        )
        private val LOOP_HEAD_ANIMS = AnimationNames.numbered("football/loop_head_", 2, 1)
        private val FINISH_ANIMS = AnimationNames.numbered("football/finish_", 2, 1)
    }
}
