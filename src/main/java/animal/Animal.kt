/*
 * Base of an animal that lives by its own scripts on the village level (the cat). It names its
 * assets and default clip, keeps its gaits with their start/stop distances and the transitions
 * between them, scales its distances by its own scale, and gives its clip speeds and time scales
 * through hooks the subclass overrides. A request for an activity goes to canHandleRequest;
 * dispose runs doDispose first.
 */
package animal

import app.pose.ActorPose
import arena.command.ScriptCommand
import arena.script.Arena
import creature.LevelActor
import level.LevelModel
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import spot.Spot
import walk.GaitTransition

abstract class Animal(arena: Arena) : LevelActor(arena) {
    var textureId = ""
    var defaultTextureId = ""
    private var smoothTurn = false
    private var turnDistance = 0f
    private var maxWalkDistance = Float.NaN
    private var poseChangeEnabled = false
    private var gaitTransitions: Map<Pair<String, String>, GaitTransition> = emptyMap()
    /** The animal's x on its spot: setting it places the animal there, at the level's depth. */
    var spotX: Float
        get() = worldX
        set(value) {
            worldX = value
            worldZ = LevelModel.level(levelId).z
        }

    /** Puts the animal at a random x of its level, at the level's depth. */
    fun relocate() {
        val level = LevelModel.level(levelId)
        worldX = level.minX + Random.nextFloat() * (level.maxX - level.minX)
        worldZ = level.z
    }

    fun setDefaultDirection(value: Int) {
        direction = value
        facing = value
    }

    fun setSmoothTurn(value: Boolean) {
        smoothTurn = value
    }

    fun setTurnDistance(value: Float) {
        turnDistance = value
    }

    fun setMaxWalkDistance(value: Float) {
        maxWalkDistance = value
    }

    fun setPoseChangeEnabled(value: Boolean) {
        poseChangeEnabled = value
    }

    fun setGaitTransitions(value: Map<Pair<String, String>, GaitTransition>) {
        gaitTransitions = value
    }

    fun getSpine(): SpineObject = spineObject

    /** The kind of spot the animal is on. */
    var levelId: Spot.SpotKind
        get() = spotKind
        set(value) {
            spotKind = value
        }

    /** Distances are given for the unscaled skeleton: they scale with the actor. */

    fun getSpeedFactor(): Float = getCurrentGaitSpeed()

    /** Calls [callback] once the animal is launched. */
    fun runWhenReady(callback: () -> Unit) {
        onReady { callback() }
    }

    /**
     * The time scale that plays [name] at [speed] rather than at walk speed; [fraction] is the part
     * of the clip during which the animal moves. A clip the skeleton lacks plays at 1.
     */
    fun computeTimeScale(name: String, speed: Float, fraction: Float): Float {
        if (!spineObject.state.hasAnimation(name) || walkSpeed <= 0f || fraction <= 0f) return 1f
        return speed / walkSpeed
    }

    open fun getAnimationTimeScale(animName: String): Float = 1f

    /** How fast [name] moves the animal at [pos] (0..1) of the clip. */
    open fun getAnimationSpeed(name: String, pos: Float): Float = super.getSpeedForAnimation(name, pos)

    override fun getSpeedForAnimation(name: String, progress: Float): Float = getAnimationSpeed(name, progress)

    open fun canHandleRequest(request: String): Boolean = false

    override fun isActivityAllowed(request: String): Boolean = canHandleRequest(request)

    override fun onLoaded() {
        onSkeletonLoaded()
    }

    override fun onInit() {
        preloadAssets()
    }

    override fun createPoseAction(pose: ActorPose): ScriptCommand = createPoseChangeCommand(pose)

    abstract fun createPoseChangeCommand(pose: ActorPose): ScriptCommand

    open fun onSkeletonLoaded() {}
    open fun preloadAssets() {}
    open fun doDispose() {}

    override fun dispose() {
        doDispose()
        super.dispose()
    }
}
