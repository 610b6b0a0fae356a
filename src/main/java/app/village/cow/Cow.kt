/*
 * Defines a village cow actor on top of Cattle: it sets up the skeleton, the walk gait, the
 * composite skin and the sounds. Changes to skinBody or skinBell mark skinUpdater as invalid,
 * which leads to rebuildSkinIfAlive and then a rebuilt composite skin. The grazing and mouthOpen
 * setters pass each real change on to the tail script when it is a CowSkinSwitcher. The walk
 * gait's track listener sends "snd" events to playAmbientSound. scheduleSkinUpdate waits until
 * spawn before it runs a CowWanderBehavior, and it goes back to that wander after any script that
 * ends by itself.
 */
package app.village.cow

import app.cattle.graze.Cattle
import app.cattle.graze.ScriptCattleTail
import walk.Gait as GaitDefinition
import app.level.VillageArena
import app.level.VillageFeatures
import app.pose.ActorPose
import app.script.Script
import app.spine.LegSelector
import spot.Spot
import app.util.AnimationNames
import delegates.Delegation
import arena.script.ActivityResult
import arena.script.Arena
import arena.script.ScriptArenaActor
import command.Command
import command.PoseCommand
import kotlin.random.Random
import rs.core.MpLogger
import rs.core.thread.InvalidateAction
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineTrackEntry

class Cow(arena: Arena) : Cattle(arena) {

    /**
     * Assigning either skin property invalidates skinUpdater rather than rebuilding straight away,
     * so several changes in a row lead to one rebuild through rebuildSkinIfAlive.
     */
    var skinBody: String by Delegation.observable("black") { skinUpdater.invalidate() }
    var skinBell: String? by Delegation.observable<String?>(null) { skinUpdater.invalidate() }
    private val skinUpdater = InvalidateAction(::rebuildSkinIfAlive, "skin")
    private var blockable = false
    private var pickable = false
    /** Marked while the UFO's beam lifts the cow. */
    private var lifted = false

    fun setLifted(value: Boolean) {
        lifted = value
    }

    /** Booked for someone's scene (a reservation under its name) or in an activity. */
    fun isOccupied(): Boolean = arena.contextHolder.reservations.findFor(name) != null || isBusy()

    /** Books the cow for the scene [id] while it is not occupied. */
    fun tryReserve(id: String): Boolean {
        if (isOccupied()) return false
        arena.contextHolder.reservations.reserve(name, id)
        return true
    }

    fun isEnabledByContext(): Boolean = VillageFeatures.isEnabled(getContext()) || MpLogger.rd

    var grazing: Boolean = false
        set(value) {
            // The equality check skips a skin refresh when the same value is assigned again.
            if (field == value) return
            field = value
            (tailScript as? CowSkinSwitcher)?.refreshSkin()
        }

    var mouthOpen: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            (tailScript as? CowSkinSwitcher)?.setSkinActive(value)
        }

    init {
        name = "cow"
        currentAnimation = "cow"
        defaultPrefix = "cow"
        gaitAliases = arrayOf("cow.skel")
        setLoopAnimation("walk/default")
        defaultSkin = "black"
        facing = 2
        scale = 0.124999985f
        pivotVisible = true
        fallbackScale = 60f

        getHeadCommand().animGrazeHeadEat = headEatTracks
        getHeadCommand().animGrazeHeadEatUp = headEatUpTracks
    }

    /**
     * Takes the x coordinate where path segment 2 starts and subtracts 120, so the path needs at
     * least three segments.
     */
    fun getPathStartX(): Float = nav.getSegment(2).getStart().getCoords()[0] - 120f

    /**
     * Builds the skin before tinting the shadow slot, so the color is set on the slot of the
     * rebuilt skin.
     */
    override fun setupSkeleton() {
        rebuildSkin()

        spineObject.setSlotColor4("shadow", getLightModel().getShadowColor())

        // The "snd" events on the two moo animations are only added while the actor is not active.
        if (!isActive) {
            val stateData = spineObject.stateData
            stateData.addEvent("idle/moo_1", 25, "snd")
            stateData.addEvent("idle/moo_2_big", 60, "snd")
        }

        val gait = gaitWalk
        gait.setLooping(true)
        gait.setSpeedLegs(LegSelector(getProjectedScale() * 79.8f, getProjectedScale() * 153f))
        gait.setPhaseLegs(LegSelector(getProjectedScale() * 185.0f))
        gait.setEventHandler(object : GaitDefinition.EventHandler {
            override fun onCommand(command: Command, walkTrack: SpineTrackEntry, playbackId: Int) {
                // Only "snd" events on track index 5 trigger a sound, and events on any other
                // track are ignored.
                walkTrack.setListener { _, trackIndex, _, eventName ->
                    if (trackIndex == 5 && eventName == "snd") {
                        playAmbientSound()
                    }
                }
            }
        })
    }

    override fun createCommand(pose: ActorPose): Command {
        return PoseCommand()
    }

    /**
     * The fart animation plays on track 3. A random fart sound starts with a delay of 2.
     */
    override fun playFartIdle() {
        playAnimation(3, fartIdle)
        getLandscape().playSound(fartSounds.random(), delay = 2f)
    }

    override fun isPickable(): Boolean = pickable

    override fun isBlockable(): Boolean = blockable

    /**
     * Head down is cleared and grazing is set with a 50% chance, for example when nextDouble
     * returns 0.3.
     */
    override fun resetState() {
        isHeadDown = false
        grazing = Random.nextDouble() < 0.5
    }

    /**
     * Does nothing once the actor is disposed, because the invalidate action may run after
     * disposal.
     */
    private fun rebuildSkinIfAlive() {
        if (isDisposed) return
        rebuildSkin()
    }

    /**
     * The new switcher is given the current mouthOpen value, because the mouthOpen setter only
     * forwards changes and would not bring it into sync.
     */
    override fun createTailScript(): ScriptCattleTail {
        val launcher = CowSkinSwitcher()
        launcher.setSkinActive(mouthOpen)
        return launcher
    }

    /**
     * A script that is not a ScriptArenaActor always rejects, and otherwise only an ACCEPT result
     * counts.
     */
    override fun isRequestAccepted(request: String): Boolean {
        val script = getScript()
        if (script !is ScriptArenaActor || script.resolveActivity(request) != ActivityResult.ACCEPT) return false
        return true
    }

    /**
     * Both flags are cleared through their setters, so a tail script CowSkinSwitcher is notified
     * whenever either flag was true.
     */
    override fun resetFlags() {
        super.resetFlags()
        grazing = false
        mouthOpen = false
    }

    /**
     * Waits for spawn, then creates a CowWanderBehavior, calls beginWander on it and runs it as
     * the actor's script. Spawned, the cow is spawn-locked in the scene, as its grazing needs.
     */
    override fun launch() {
        super.launch()
        doOnSpawn { spawn(); runWander() }
    }

    private fun runWander() {
        val behavior = CowWanderBehavior()
        behavior.actor = this
        behavior.beginWander()
        runScript(behavior)
    }

    /** A script that ends by itself (a scene, its wander's walk) leaves it idle: it goes back to its wander. */
    override fun runScript(s: Script) {
        s.finishedEvent.once { if (getCurrentScript() === s && !s.isCancelled && !isDisposed) runWander() }
        super.runScript(s)
    }

    private fun playAmbientSound() {
        // In winter a random winter sound is picked; otherwise a grass step off the road.
        val soundName: String? = if (getContext().getModel().getSeasonId() == "winter") {
            VillageArena.snowStepSounds.random()
        } else if (spotKind != Spot.SpotKind.ROAD) {
            VillageArena.grassStepSounds.random()
        } else {
            null
        }
        if (soundName != null) {
            getLandscape().playSound(soundName)
        }
    }

    /**
     * Clears the composite skin, then builds a new one from the body skin and the optional bell
     * skin. A missing body skin throws IllegalStateException carrying its name, and a missing bell
     * skin fails in checkNotNull.
     */
    private fun rebuildSkin() {
        val skeleton = spineObject.skeleton
        setCompositeSkin(null)
        val skinCompound = CppSpineCompositeSkin("$skinBody, $skinBell")
        val skinA = skeleton.findSkin(skinBody) ?: error(skinBody)
        skinCompound.addSkin(skinA)
        val bell = skinBell
        if (bell != null) {
            val skinB = checkNotNull(skeleton.findSkin(bell))
            skinCompound.addSkin(skinB)
        }
        setCompositeSkin(skinCompound)
    }

    companion object {
        private val skinColors = arrayOf("black", "brown", "red")
        private val bellSkins = arrayOf("bells/black_bell", "bells/blue_bell", "bells/green_bell", "bells/red_bell", "bells/yellow_bell")
        val bodySkins = arrayOf("core/moo-01", "core/moo-03", "core/moo-04")
        val defaultSkin = "core/moo-02"
        /**
         * Holds four entries: the three body skins followed by defaultSkin.
         */
        val allBodySkins = arrayOf(*bodySkins, defaultSkin)
        private val fartSounds = AnimationNames.numbered("village/fart_", 6, 1)
        val tailTracks = AnimationNames.numbered("tracks/tail_", 8, 1)
        val flyTracks = AnimationNames.numbered("tracks/flies_", 3, 1)
        val flyStartTrack = "tracks/flies_start"
        val flyEndTrack = "tracks/flies_end"
        private val fartIdle = "idle/fart"
        private val bellTrack = "tracks/bell"
        val headEatTracks = AnimationNames.numbered("graze/tracks/head/eat_", 4, 1)
        private val headEatUpTracks = AnimationNames.numbered("graze/tracks/head/eat_up_", 5, 1)
    }
}
