/*
 * Defines the pig arena actor: its init block sets the skeleton, scale and four gaits (run, biped,
 * slow, fun), and onInit resets the Spine state and adds frame-based step and drink events. Gait
 * handlers attach listeners to the walk track. A "step" event with index 5 calls playAmbientSound,
 * which picks a sound by season and spot kind. Whenever a script finishes, doScriptFinish posts a
 * check that starts a new PigWanderScript if the pig is idle, so the pig keeps wandering.
 * BipedWalkCommand plays an extra animation on track 1 while the biped gait runs.
 */
package app.pig

import actions.WalkAction
import arena.script.Arena
import arena.script.ArenaActor
import command.Command
import app.pose.ActorPose
import creature.LevelActor
import walk.Gait
import walk.Gait.GaitHandler
import arena.command.ScriptCommand
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.script.Script
import app.spine.AnimationData
import app.spine.LegSelector
import spot.Spot.SpotKind
import app.util.AnimationNames
import app.level.VillageArena
import kotlin.random.Random

class PigActor(arena: Arena): LevelActor(arena) {
    companion object {
        val villagePigIdleNames = AnimationNames.numbered("village/pig_", 5, 1)
        val villagePigWalkNames = AnimationNames.numbered("village/pig_", 3, 3)
        /**
         * CoffeeWalkThroughScript picks one of these at random each time it starts a track-2
         * animation.
         */
        val coffeeTrackNames = AnimationNames.numbered("walk/biped/coffee_track_", 3, 1)

        /**
         * Tinted in onLoaded only when glowVisible is true.
         */
        private val glowNames = arrayOf("fire2", "fire3", "fire4", "fire5", "glow", "light_k3", "light_k4")
        /**
         * Tinted in onLoaded only when stadiumVisible is true and glowVisible is false.
         */
        private val stadiumSpriteNames = arrayOf("pad_1_low", "cock_2", "cock_1", "petuh_hand_1", "svistor", "red_card", "score_left", "score_right", "tablo_d", "tablo_h", "ipad_21b", "mini_pig_4", "mini_pig_5", "mini_pig_3", "mini_pig_2", "mini_pig_6", "mini_pig_1", "player_ball", "player_1_22", "player_1_19", "player_1_16", "player_1_13", "player_1_8", "player_1_31", "player_1_2", "player_1_21", "player_1_18", "player_1_15", "player_1_12", "player_1_10", "player_1_33", "player_1_3", "player_1_20", "player_1_17", "player_1_14", "player_1_11", "player_1_9", "player_1_32", "player_1_1", "player_1_34", "player_1_29", "player_1_27", "player_1_25", "player_1_23", "player_1_5", "player_1_4", "player_1_35", "player_1_30", "player_1_28", "player_1_26", "player_1_24", "player_1_7", "player_1_6", "player_2_8", "player_2_7", "player_2_6", "player_2_5", "player_2_4", "player_2_3", "player_2_2", "ipad_front", "ipad_21_football1", "ipad_2", "commercial")
    }

    /**
     * Both flags are read only in onLoaded, so they must be set before loading to have any effect;
     * if both are true, only the glow set is tinted.
     */
    var glowVisible = false
    var stadiumVisible = false
    var lastTime = 0L

    private var busy = false

    /** Whether the pig is taken by a scene that others should not interrupt. */
    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }

    /** Walks in the gait of the mood [name] ("fun", "slow", "biped"). */
    fun setMood(name: String) {
        walkGait = gaits.getValue(name)
    }

    init {
        name = "pig"
        currentAnimation = "pig"
        defaultPrefix = "pig"
        gaitAliases = arrayOf("pig.skel")
        setLoopAnimation("idle/stand")
        facing = 2
        scale = 0.78124994f
        pivotVisible = true
        fallbackScale = 60f

        // Speeds come from each gait's min/max LegSelector below rather than from these fields.
        walkSpeed = 0f
        runSpeed = 0f


        val run = Gait("run")
        run.stepDuration = 8f
        // Every gait speed is multiplied by getProjectedScale(), so the speeds follow the actor's
        // projection.
        run.minSpeed = LegSelector(167f * getProjectedScale())
        run.maxSpeed = LegSelector(274.5f * getProjectedScale())
        run.handler = StepEventListener()
        // The run gait is assigned directly as runGait and is not passed to registerGait like the
        // other three.
        runGait = run

        val biped = Gait("biped")
        biped.pose = ActorPose.VERTICAL
        biped.animationPrefix = "walk/${biped.gaitName}"
        biped.minSpeed = LegSelector(42.6f * getProjectedScale(), 32.4f * getProjectedScale())
        biped.maxSpeed = LegSelector(47.6f * getProjectedScale())
        biped.handler = BipedWalkCommand()
        // Must be registered, because onInit reads it with gaits.getValue("biped"), which throws
        // if the key is missing.
        registerGait(biped)

        val slow = Gait("slow")
        slow.animationPrefix = "walk/${slow.gaitName}"
        slow.minSpeed = LegSelector(5f * getProjectedScale(), 4.9f * getProjectedScale())
        slow.maxSpeed = LegSelector(29.4f * getProjectedScale(), 12.6f * getProjectedScale())
        slow.handler = StepEventListener()
        registerGait(slow)

        val funWalk = Gait("fun")
        funWalk.animationPrefix = "walk/${funWalk.gaitName}"
        funWalk.playbackSpeed = 100f
        funWalk.minSpeed = LegSelector(37.7f * getProjectedScale(), 12.8f * getProjectedScale())
        funWalk.maxSpeed = LegSelector(37.7f * getProjectedScale())
        funWalk.handler = StepEventListener()
        registerGait(funWalk)
    }

    /**
     * The event names added here ("drink_long", "blurp", "sniff") are the keys of
     * CoffeeWalkThroughScript.drinkEventSounds, so renaming one on either side silences that
     * sound.
     */
    private fun addDrinkEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("walk/biped/coffee_track_2", 55, "drink_long")
        stateData.addEvent("walk/biped/coffee_track_2", 125, "blurp")
        stateData.addEvent("walk/biped/coffee_track_3", 90, "sniff")
    }

    private fun addWalkEvents() {
        addStepEvents()
        addDrinkEvents()
    }

    /**
     * Adds "step" events at fixed frames of each walk animation; StepEventListener and the script
     * step handlers only react to the name "step".
     */
    private fun addStepEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("walk/slow/default", 2, "step")
        stateData.addEvent("walk/slow/default", 7, "step")
        stateData.addEvent("walk/slow/default", 12, "step")
        stateData.addEvent("walk/slow/default", 17, "step")

        stateData.addEvent("walk/fun/default", 5, "step")
        stateData.addEvent("walk/fun/default", 10, "step")
        stateData.addEvent("walk/fun/default", 15, "step")
        stateData.addEvent("walk/fun/default", 20, "step")

        stateData.addEvent("walk/biped/default", 16, "step")
        stateData.addEvent("walk/biped/default", 30, "step")

        stateData.addEvent("walk/biped/start_left", 10, "step")
        stateData.addEvent("walk/biped/start_left", 23, "step")
        stateData.addEvent("walk/biped/start_right", 10, "step")
        stateData.addEvent("walk/biped/start_right", 25, "step")
        stateData.addEvent("walk/biped/end_left", 15, "step")
        stateData.addEvent("walk/biped/end_left", 30, "step")
        stateData.addEvent("walk/biped/end_right", 15, "step")
        stateData.addEvent("walk/biped/end_right", 25, "step")
    }

    /**
     * Returns early for a disposed actor. It starts a PigWanderScript only when no script is set,
     * so a script started before this deferred call runs is not replaced.
     */
    private fun runScriptIfIdle(pig: PigActor) {
        if (pig.isDisposed) return
        if (pig.getScript() == null) {
            pig.runScript(PigWanderScript())
        }
    }

    private fun runPigScript(pig: PigActor, arenaActor: ArenaActor) {
        pig.runScript(PigWanderScript())
    }


    override fun onLoaded() {
        super.onLoaded()
        if (glowVisible) {
            applyLightTint(glowNames)
        }
        else if (stadiumVisible) {
            applyLightTint(stadiumSpriteNames)
        }
    }

    /**
     * Events are added only while isActive is false. The following reset turns playback on, clears
     * all tracks, sets empty animations with zero mix and returns the skeleton to setup pose, so
     * nothing from an earlier run stays visible.
     */
    override fun onInit() {
        if (!isActive) {
            addWalkEvents()
        }
        spineObject.setPlaying(true)
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        // The biped gait becomes the default walk gait; HerdingCowsScript later restores it
        // through walkGait.
        walkGait = gaits.getValue("biped")
    }

    override fun onAnimationPlayed(index: Int, data: AnimationData, entry: SpineTrackEntry?) {
    }

    /**
     * The restart check is posted through threadController rather than run inline, so it is not
     * made from inside this finish callback.
     */
    override fun doScriptFinish(script: Script) {
        val pig = this
        threadController.post { runScriptIfIdle(pig) }
    }

    override fun createPoseAction(pose: ActorPose): ScriptCommand {
        return PigChangePoseAction(pose)
    }

    /** Ends the pig's herding, if it is herding. */
    fun releaseHerd() {
        val script = getScript()
        if (script is HerdingCowsScript && script.isRunning) script.cancel()
    }

    fun runArenaScript() {
        onReady { runPigScript(this, it) }
    }

    /**
     * Winter always gives a snow sound, whatever the spot. Otherwise a ROAD spot gives null and
     * the method returns without playing anything; any other spot gives a grass sound. random
     * throws if the chosen list is empty.
     */
    fun playAmbientSound() {
        val sound = when {
            getContext().getModel().getSeasonId() == "winter" -> VillageArena.snowStepSounds.random(Random)
            spotKind == SpotKind.ROAD -> null
            else -> VillageArena.grassStepSounds.random(Random)
        } ?: return
        getLandscape().playSound(sound)
    }

    override fun onPlaced() {
        super.onPlaced()
        // worldY is forced to 0 after the base placement has run.
        worldY = 0f
    }

    /**
     * Installs a listener on the walk track each time a gait starts. The listener plays an ambient
     * sound only for index 5 together with the event name "step".
     */
    private inner class StepEventListener: GaitHandler() {
        override fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {
            val pig = this@PigActor
            walkTrack.setListener { state, index, entry, eventName -> handleStepEvent(pig, state, index, entry, eventName) }
        }

        private fun handleStepEvent(pig: PigActor, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            if (i == 5 && eventName == "step") {
                pig.playAmbientSound()
            }
        }
    }

    /**
     * The actor is captured in onStart so that onFinish can clear track 1; onFinish called before
     * any onStart would throw because actor is lateinit.
     */
    class BipedWalkCommand: GaitHandler() {
        lateinit var actor: ArenaActor

        override fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) {
            // Expects a WalkAction whose actor is a SpineActor; any other command or actor type
            // throws ClassCastException.
            actor = (command as WalkAction).spine
            actor.playAnimation(1, "walk/biped/default_track", false)
        }

        override fun onFinish() {
            actor.clearTrack(1)
        }
    }

}
