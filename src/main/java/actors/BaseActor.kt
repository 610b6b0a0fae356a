/*
 * Base of the dog: a level animal (creature.LevelActor, shared with the pig) with the hooks the
 * dog fills in. setupAnimations builds its gaits on load, loadBoneState reads what the landscape
 * kept for it (onLandscapeInfo), onTrackStarted hears of each clip played, acceptRequest answers activity requests,
 * createStateController makes its pose changes. Distances scale with the actor (getMotionScale),
 * playTrack and setEmptyTrack play and clear its overlay tracks. It also keeps the dog's kennel
 * state: whether it is in the kennel, busy (asleep there), and that it sleeps, and wants to be
 * inside, at night.
 */
package actors

import app.pose.ActorPose
import app.spine.SpineActor.AnimationSelectMode
import app.spine.ActivityParams
import arena.command.ScriptCommand
import arena.script.Arena
import creature.LevelActor
import rs.lib.mp.spine.SpineTrackEntry
import spot.Spot
import walk.GaitTransition
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class BaseActor(arena: Arena) : LevelActor(arena) {
    var gaitTransitions2: Map<Pair<String, String>, GaitTransition> = emptyMap()
    /** What the landscape keeps for the actor (the bone's place); onLandscapeInfo gives it. */
    var landscapeInfo = LandscapeInfo("")
    private var inKennel = false
    private var busy = false

    /** The kind of spot the dog is on. */
    var levelId: Spot.SpotKind
        get() = spotKind
        set(value) {
            spotKind = value
        }

    /** Takes [pose] as the actor's pose. */
    fun applyPose(pose: ActorPose) {
        this.pose = pose
    }

    fun isInKennel(): Boolean = inKennel

    fun setInKennel(value: Boolean) {
        inKennel = value
    }

    fun setBusy(value: Boolean) {
        busy = value
    }

    fun isAsleep(): Boolean = busy

    fun isSleepTime(): Boolean = isNight()

    fun isInsideWanted(): Boolean = isSleepTime()

    fun setPlace(id: Int) {
        spotKind = Spot.SpotKind.entries[id]
    }

    /** Sets off walking towards [direction]. */
    fun startMoving(direction: Int) {
        this.direction = direction
        gaitName = "walk"
        isMoving = true
        startAnimation(0, gaitAnimation("default"), true)
    }

    /** Locked: clips are picked by the actor's direction rather than by the clip. */
    fun setDirectionLocked(value: Boolean) {
        directionMode = if (value) AnimationSelectMode.BY_DIRECTION else AnimationSelectMode.BY_ANIMATION
    }

    fun getMotionScale(): Float = getScale()

    fun getSpeedMultiplier(): Float = getCurrentGaitSpeed()

    /** Calls [callback] once the actor is launched. */
    fun runWhenReady(callback: (BaseActor) -> Unit) {
        onReady { callback(this) }
    }

    fun playTrack(trackIndex: Int, name: String, loop: Boolean = false, delay: Float = 0f): SpineTrackEntry {
        val entry = startAnimation(trackIndex, name, loop, delay = delay)
        onTrackStarted(trackIndex, ActivityParams(name, loop), entry)
        return entry
    }

    fun setEmptyTrack(trackIndex: Int, mixDuration: Float) {
        stopAnimation(trackIndex, mixDuration)
    }

    /** How long [name] lasts when it covers [time] seconds of walking at [speed]. */
    fun computeAnimationLength(name: String, speed: Float, time: Float): Float =
        if (speed <= 0f) spineObject.state.getAnimationDuration(name) else time

    override fun onLoaded() {
        setupAnimations()
    }

    override fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
        this.landscapeInfo = landscapeInfo
        loadBoneState(landscapeInfo)
    }

    override fun onInit() {
        requestAssets()
    }

    override fun isActivityAllowed(request: String): Boolean = acceptRequest(request)

    override fun createPoseAction(pose: ActorPose): ScriptCommand = createStateController(pose)

    override fun dispose() {
        doDispose()
        super.dispose()
    }

    open fun getAnimationLength(animName: String): Float = spineObject.state.getAnimationDuration(animName)

    open fun getAnimationSpeed(name: String, t: Float): Float = super.getSpeedForAnimation(name, t)

    override fun getSpeedForAnimation(name: String, progress: Float): Float = getAnimationSpeed(name, progress)

    open fun getActionAnimations(): Set<String> = emptySet()

    abstract fun createStateController(pose: ActorPose): ScriptCommand

    open fun acceptRequest(request: String): Boolean = false
    open fun setupAnimations() {}
    open fun loadBoneState(landscapeInfo: LandscapeInfo) {}
    open fun requestAssets() {}
    open fun onTrackStarted(trackIndex: Int, data: ActivityParams, entry: SpineTrackEntry?) {}
    open fun updateMouthAttachment() {}
    open fun applyExtraSkins() {}
    open fun doDispose() {}
}
