/*
 * Runs an idle activity in which the pig walks through a random spot of the location while
 * drinking coffee. onInit selects the slow gait. onStart resets the pig, adds a biped gait handled
 * by CoffeeWalkCommand, places and refreshes the pig, then runs with auto-hide. While the biped
 * gait is active, track 1 loops a default overlay and track 2 chains randomly chosen coffee
 * tracks. Their drink events are mapped to sounds, and step events play ambient sounds through
 * PigActor.
 */
package app.pig

import location.LocationInfo
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import command.Command
import app.pose.ActorPose
import creature.IdleActivity
import walk.Gait
import walk.Gait.GaitHandler
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spot.Spot.SpotKind
import kotlin.random.Random

class CoffeeWalkThroughScript: IdleActivity("ScriptPigCoffeeWalkThrough") {

    companion object {

        /**
         * Keys match the event names PigActor.addDrinkEvents registers; an event name with no
         * entry plays nothing.
         */
        private val drinkEventSounds = mapOf("drink_long" to "village/pig_drink_coffee",
            "blurp" to "village/pig_blurp", "sniff" to "village/pig_sniff")
    }

    override fun onInit() {
        pig.gaitName = "slow"
    }

    override fun onStart() {
        // A spawn-locked pig keeps its current state instead of being reset.
        if (!pig.spawnLocked) {
            pig.reset()
        }
        pig.apply {
            val biped = Gait("biped")
            biped.animationPrefix = "walk/biped"
            biped.handler = CoffeeWalkCommand()
            addGait(biped)
        }
        pig.pose = ActorPose.STAND
        pig.spotKind = location.spots.random(Random).place
        if (hasActionFlag(1)) {
            // With flag 1, the random spot chosen above is replaced by a random road-side spot
            // kind.
            pig.spotKind = arrayOf(SpotKind.ABOVE_ROAD, SpotKind.BELOW_ROAD).random(Random)
        }
        // A pig out of the scene (hidden at an edge) walks in from the edge behind it.
        if (!pig.isVisible) pig.enterFromEdge()
        pig.refresh()
        val info = LocationInfo()
        info.isAutoHide = true
        runWith(info)
    }

    val pig: PigActor
        get() = getVillage().pig

    inner class CoffeeWalkCommand: GaitHandler() {
        private var walkTrackEntry: SpineTrackEntry? = null
        private var soundTrackEntry: SpineTrackEntry? = null
        lateinit var actor: ArenaActor

        override fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {
            actor = (command.script as ScriptArenaActor).arenaActor
            walkTrackEntry = actor.playAnimation(1, "walk/biped/default_track", true)
            walkTrack.setListener { state, index, entry, eventName -> handleStepEvent(this@CoffeeWalkThroughScript, state, index, entry, eventName) }

            startSoundTrack()
        }

        private fun startSoundTrack() {
            val entry = actor.playAnimation(2, PigActor.coffeeTrackNames.random(Random), false)
            soundTrackEntry = entry
            // The entry is stored first and then checked, so a null from playAnimation throws
            // IllegalStateException here.
            checkNotNull(entry)
            entry.setListener { state, index, trackEntry, eventName -> handleSoundEvent(this, this@CoffeeWalkThroughScript, state, index, trackEntry, eventName) }
        }

        /**
         * Clears both overlay tracks and detaches the listener from the last coffee track, so a
         * queued index-3 event cannot start another track after the walk ends.
         */
        override fun onFinish() {
            actor.clearTrack(1)
            actor.clearTrack(2)
            soundTrackEntry?.removeListener()
        }

        private fun handleSoundEvent(command: CoffeeWalkCommand, script: CoffeeWalkThroughScript, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            // Index 5 plays the sound mapped to the event name. Index 3 starts a new random coffee
            // track, which keeps track 2 cycling for as long as the gait runs.
            when (i) {
                5 -> {
                    drinkEventSounds[eventName]?.let {
                        script.gameContext.playSound(it)
                    }
                }
                3 -> {
                    command.startSoundTrack()
                }
            }
        }

        private fun handleStepEvent(script: CoffeeWalkThroughScript, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            if (i == 5 && eventName == "step") {
                script.pig.playAmbientSound()
            }
        }
    }

}
