/*
 * Runs an idle activity that herds cows: the pig walks from the location root in a fixed
 * direction, with overlay animations on tracks 1 and 2. startHerding adds a biped gait handled by
 * HerdingCowsWalkCommand and measures bounds from the default walk. It then places and turns the
 * pig, queues an absolute MoveScript over the directional offset and runs WalkEnd in parallel.
 * When the move finishes, continueWalk adds the pig's regular walkGait back.
 */
package app.pig

import app.action.EndAction as WalkEnd
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import command.Command
import creature.IdleActivity
import creature.MoveScript
import walk.Gait
import walk.Gait.GaitHandler
import geom.directionOf
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.script.Script

class HerdingCowsScript(private val herdDirection: Int): IdleActivity("ScriptPigHerdingCows") {
    fun startHerding() {
        pig.apply {
            val biped = Gait("biped")
            biped.animationPrefix = "walk/biped"
            biped.handler = HerdingCowsWalkCommand()
            addGait(biped)
        }

        // Bounds come from "walk/biped/default" and are set before computeOffset runs.
        pig.getBounds().assign(pig.getBoundsForAnimation("walk/biped/default"))
        pig.direction = herdDirection
        pig.spotKind = location.root.place
        // The offset follows the direction just assigned, and isAbsolute marks the distance as
        // absolute.
        val offset = pig.computeOffset(directionOf(pig.direction))
        val move = MoveScript()
        move.distance = offset
        move.isAbsolute = true
        // The callback runs when the move script completes and hands control back to the pig's
        // standard walk gait.
        addScript(move) { continueWalk(this, it) }

        add(WalkEnd())
    }

    private fun continueWalk(script: HerdingCowsScript, target: Script) {
        script.pig.addGait(script.pig.walkGait)
    }

    val pig: PigActor
        get() = getVillage().pig

    inner class HerdingCowsWalkCommand: GaitHandler() {
        private var walkTrackEntry: SpineTrackEntry? = null
        private var cowboyTrackEntry: SpineTrackEntry? = null
        lateinit var actor: ArenaActor

        override fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {
            actor = (command.script as ScriptArenaActor).arenaActor
            walkTrackEntry = actor.playAnimation(1, "walk/biped/default_track", true)
            walkTrack.setListener { state, index, entry, eventName -> handleStepEvent(this@HerdingCowsScript, state, index, entry, eventName) }

            playCowboyTrack()
        }

        private fun playCowboyTrack() {
            val entry = actor.playAnimation(2, "walk/biped/cowboy_track_1", false)
            cowboyTrackEntry = entry
            checkNotNull(entry)
            entry.setListener { state, index, trackEntry, eventName -> handleCowboyEvent(this, state, index, trackEntry, eventName) }
        }

        /**
         * Clears both overlay tracks and removes the cowboy listener so that it cannot restart the
         * track afterwards.
         */
        override fun onFinish() {
            actor.clearTrack(1)
            actor.clearTrack(2)
            cowboyTrackEntry?.removeListener()
        }

        /**
         * Only index 3 is handled: it replays the cowboy track, so that track repeats until
         * onFinish.
         */
        private fun handleCowboyEvent(command: HerdingCowsWalkCommand, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
            when (i) {
                3 -> {
                    command.playCowboyTrack()
                }
            }
        }

        private fun handleStepEvent(script: HerdingCowsScript, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            if (i == 5 && eventName == "step") {
                script.pig.playAmbientSound()
            }
        }
    }
}
