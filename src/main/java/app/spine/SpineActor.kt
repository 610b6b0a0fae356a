/*
 * Wraps a Spine skeleton as a landscape actor. It plays animations on numbered tracks and keeps
 * each track's entry and name in local arrays in step with the Spine state. From the current gait
 * it works out walking speeds, velocities and offsets. It runs an activity state machine whose
 * changes fire one event, with runWithoutEvents grouping several property writes into a single
 * dispatch. It also attaches other SpineActor instances to skeleton slots and saves their
 * placement, so that detaching puts them back where they were.
 */
package app.spine

import color.createColorTransform
import arena.script.DirectionHelper
import geom.Rectangle
import geom.Vector2
import landscape.NavGraph
import landscape.applyLightColorTransform
import log.DebugLogger
import property.ObservableDelegates
import rs.core.MpLogger
import rs.core.event.Signal
import rs.core.event.ObservableValue
import rs.core.p
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.Clock
import geom.Direction
import landscape.LandscapeView
import walk.Gait
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Landscape actor backed by a Spine skeleton.
 * Keeps the played animation tracks, the gaits, the activity state
 * and the actors attached to the slots of the skeleton.
 */
abstract class SpineActor(
    landscapeView: LandscapeView,
    val spineObject: SpineObject
    ) : LandscapeActor(landscapeView, spineObject) {
    companion object {

        // Suffix for the leg index: 1 is left, 2 is right
        fun lookupSuffix(leg: Int): String {
            // Any other value, such as 0 for no leading leg, yields an empty string, which
            // getLegSuffix then replaces with "_left".
            return when (leg) {
                1 -> "_left"
                2 -> "_right"
                else -> ""
            }
        }

        /**
         * Builds the animation names tied to one gait. "stand" and "rotation/0" carry no gait
         * prefix, so getGaitNames' union of walk and run (10 names each) holds 18 distinct names.
         */
        private fun animationNamesFor(gaitName: String): Set<String> {
            return setOf(
                "$gaitName/turn", "$gaitName/start", "$gaitName/stop", "$gaitName/end", "$gaitName/finish",
                "$gaitName/stay", "stand", "$gaitName/default", "$gaitName/0", "rotation/0"
            )
        }
    }


    /**
     * directionMode holds one of these values; this class only sets its default, BY_DIRECTION.
     */
    enum class AnimationSelectMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    // Actor attached to a slot of this skeleton
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var actor: SpineActor?,
        var isDeferred: Boolean = false
    )

    // Position, scale, parent and bounds of an actor before it was attached
    class SavedPlacement {
        private var positionX = 0f
        private var positionY = 0f
        private var parent: DisplayObjectContainer? = null
        private var scale = 1f
        /**
         * bounds() hands out this same Rectangle instance, so callers fill it with assign rather
         * than replacing it.
         */
        private var bounds = Rectangle()

        fun positionX(): Float {
            return positionX
        }

        fun positionX(value: Float) {
            positionX = value
        }

        fun positionY(): Float {
            return positionY
        }

        fun positionY(value: Float) {
            positionY = value
        }

        fun scale(): Float {
            return scale
        }

        fun scale(value: Float) {
            scale = value
        }

        fun parent(): DisplayObjectContainer? {
            return parent
        }

        fun parent(value: DisplayObjectContainer?) {
            parent = value
        }

        fun bounds(): Rectangle {
            return bounds
        }
    }

    val changeEvent = Signal<SpineActor>()
    /**
     * Dispatched only through dispatchActivityChange, with this actor as the argument, and only
     * while lockCount is 0.
     */
    private val activityChangeEvent = Signal<SpineActor>()

    /**
     * 0 means no leading leg (set by resetLeadingLeg and setStand); 1 and 2 pick legs as in
     * lookupSuffix.
     */
    var leadingLeg: Int by ObservableDelegates.observable(0) { }

    var isLoaded = false
    var isSelected = false
    var loggingEnabled = false
        private set
    var currentAnimation: String = ""
    var defaultPrefix: String = ""
    var gaitAliases: Array<String> = arrayOf()
    var scriptName: String? = null
    var boundsAnimationName: String? = null
    var defaultSkin: String? = null

    /**
     * Same-value writes return early, so setFlipX runs only on real changes; facing 1 flips
     * horizontally and any other value unflips.
     */
    var facing = 2
        set(value) {
            if (field == value) return
            field = value
            setFlipX(value == 1)
        }

    var shadow: Sprite? = null
    private var highlightPivot = false
    var activeLayer: Boolean = true

    // actors attached to slots, by actor name
    val attachments = HashMap<String, Attachment>()

    // actor this actor is attached to
    private var hostActor: SpineActor? = null
    var homeX = 0f
    var homeY = 0f

    /**
     * Switching to "walk" or "run" copies walkSpeed or runSpeed into currentSpeed as they are at
     * that moment; other names leave currentSpeed unchanged. The name must be a key of gaits, or
     * getBaseGait throws.
     */
    var gaitName: String by ObservableDelegates.observable("walk") { value ->
        if (value == "walk") {
            currentSpeed = walkSpeed
        } else if (value == "run") {
            currentSpeed = runSpeed
        }
    }

    /**
     * Insertion-ordered map from gait name to gait; getBaseGait looks up gaitName here.
     */
    val gaits: MutableMap<String, Gait> = LinkedHashMap()

    /**
     * Removing before putting moves the replaced entry to the end of the map's iteration order
     * instead of keeping its old position.
     */
    var gaitWalk: Gait by ObservableDelegates.observable(Gait("walk")) { value ->
        gaits.remove("walk")
        gaits["walk"] = value
    }

    /**
     * The run gait starts with time scale 1; the walk gait keeps whatever Gait sets by default.
     */
    var gaitRun: Gait by ObservableDelegates.observable(Gait("run").apply { setTimeScale(1f) }) { value ->
        gaits.remove("run")
        gaits["run"] = value
    }

    var currentSpeed = 100f
    var defaultSpeed = 1f

    /**
     * getCount reports 2 tracks, while animTrack and animName have room for indices 0 to 4.
     */
    private val trackCount = 2

    /**
     * Resolved on first access, so the actor must already be in a landscape by then.
     */
    val landscapeContext: NavGraph by lazy { getLandscape().context.navGraph }

    /**
     * The skin is applied only while the skeleton is loaded and not disposed; null becomes the
     * empty name, and setToSetupPose resets bones and slots to match the new skin. The pivot
     * attachment is refreshed in every case.
     */
    open var skin: String? by ObservableDelegates.observable<String?>(null) { value ->
        if (spineObject.isLoaded() && !spineObject.isDisposed()) {
            check(!spineObject.isDisposed())
            spineObject.getSkeleton().setSkin(value ?: "")
            spineObject.getSkeleton().setToSetupPose()
        }
        updatePivotAttachment()
    }

    /**
     * Owned by this actor: setCompositeSkin destroys the previous instance when a different one is
     * set.
     */
    private var composite: CppSpineCompositeSkin? = null

    var walkSpeed = 100f
    var runSpeed = 200f
    var turnRate: Float = 50f
    /**
     * Used by getGaitSpeed when the current gait's speed is NaN.
     */
    var fallbackScale = 35f
    /**
     * Vertical velocity component that getDirectionVelocity uses for angles 90 and 270.
     */
    var verticalOffset = 20f

    /**
     * diagonalOffset = sqrt(v²/2), so the vector (d, d) has length |v|; for example, 100 gives
     * about 70.71. It stays NaN until this is set, and diagonal velocities are NaN until then.
     */
    var diagonalViewSpeed: Float by ObservableDelegates.observable(Float.NaN) { value ->
        diagonalOffset = sqrt(value.pow(2) / 2)
    }

    private var diagonalOffset = Float.NaN

    var gaitMap: Map<String, String> = emptyMap()

    var directionMode = AnimationSelectMode.BY_DIRECTION

    /**
     * Consulted first by getSpeedForAnimation; a NaN result falls through to the built-in name
     * rules.
     */
    var speedFunction: ((String, Float) -> Float)? = null

    /**
     * Mirrors the entries and names set through this class, indexed by track; the Spine state
     * itself is not read back.
     */
    private val animTrack = arrayOfNulls<SpineTrackEntry>(5)
    val animName: Array<String> = arrayOf("", "", "", "", "")

    var isIdle = false
    /**
     * Both flags are set only by detectAnimations, from the animations the loaded state contains.
     */
    var hasTurnAnimation = false
        private set
    var has45Animations = false
        private set
    var isStanding = false

    // activity change events are not dispatched while this is not 0
    private var lockCount = 0

    /**
     * When the new activity equals the pending one, the pending one is cleared without an event,
     * so a single dispatch below reports both changes. Inside runWithoutEvents this dispatch is
     * also suppressed.
     */
    var activity: String? by ObservableDelegates.observable<String?>(null) { value ->
        if (goingActivity == value) {
            runWithoutEvents { goingActivity = null }
        }
        p("activity=$value for ${getName()}")
        dispatchActivityChange()
    }

    var goingActivity: String? by ObservableDelegates.observable<String?>(null) {
        dispatchActivityChange()
    }

    var isActivityFinished: Boolean by ObservableDelegates.observable(false) {
        dispatchActivityChange()
    }

    var lastScriptStack: String? = null
        private set

    /**
     * On a change to false, the current script's stack is recorded. If spawnLockCount is still
     * nonzero, an error carrying the actor name and script stack is reported to DebugLogger
     * without being thrown.
     */
    var spawnLocked: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                if (!value) {
                    lastScriptStack = getCurrentScript()?.formatStack(", ")
                    if (isSpawnLockHeld()) {
                        val error = IllegalStateException("spawn lock interrupted")
                        DebugLogger.putValue("actor.name", getName())
                        DebugLogger.putValue("script.stack", getScript()?.formatStack(", "))
                        DebugLogger.report(error)
                    }
                }
            }
        }

    var spawnLockCount = 0
    var isReserved = false

    private val extraAnimations: Map<String, String> = emptyMap()

    /**
     * Set by lock and cleared by releaseLock; the two calls must alternate, or check throws.
     */
    val isLocked = ObservableValue(false)
    private var onReleaseLock: (() -> Unit)? = null

    /**
     * Computed once on first access and requires isLoaded, or check throws. The array is a
     * snapshot of the skeleton's slot order at that moment.
     */
    val slotNames: Array<String> by lazy {
        check(isLoaded)
        val list = ArrayList<String>()
        val slotCount = spineObject.getSkeleton().getSlotCount()
        for (i in 0 until slotCount) {
            list.add(spineObject.getSkeleton().getSlotAt(i))
        }
        list.toTypedArray()
    }

    // position, scale, parent and bounds of the attached actors before attaching
    private val savedPosScale = LinkedHashMap<SpineActor, SavedPlacement>()

    /**
     * When set, its gait overrides the base gait in getCurrentGait.
     */
    var stance: Stance? = null

    /**
     * The initial walk and run gaits are put into gaits here, under their own names.
     */
    init {
        gaits[gaitWalk.getName()] = gaitWalk
        gaits[gaitRun.getName()] = gaitRun
        setInteractive(true)
        toDisposeOnExit = false
        // hit rect follows the bounds, unscaled
        setHitRect(object : Rectangle() {
            // All setters throw, so the hit rect can change only through the actor's bounds and
            // scale.
            override fun setX(value: Float) {
                throw IllegalStateException("Read only")
            }

            override fun setY(value: Float) {
                throw IllegalStateException("Read only")
            }

            override fun setWidth(value: Float) {
                throw IllegalStateException("Read only")
            }

            override fun setHeight(value: Float) {
                throw IllegalStateException("Read only")
            }

            // Each getter divides the current bounds by the scale, so a bounds x of -40 at scale 2
            // reads as -20, without storing any copy.
            override fun getX(): Float {
                return this@SpineActor.getBounds().getX() / this@SpineActor.getScale()
            }

            override fun getY(): Float {
                return this@SpineActor.getBounds().getY() / this@SpineActor.getScale()
            }

            override fun getWidth(): Float {
                return this@SpineActor.getBounds().getWidth() / this@SpineActor.getScale()
            }

            override fun getHeight(): Float {
                return this@SpineActor.getBounds().getHeight() / this@SpineActor.getScale()
            }
        })
        // Bounds changes notify hit-rect dependents, since the hit rect itself never fires a
        // change.
        getBounds().getOnChange().add { doAfterHitRectChange() }
    }

    /**
     * A counter rather than a flag, so nested calls work; events resume once the outermost block
     * has finished.
     */
    private fun runWithoutEvents(block: () -> Unit) {
        lockCount++
        block()
        lockCount--
    }

    private fun dispatchActivityChange() {
        if (lockCount == 0) {
            activityChangeEvent.dispatch(this)
        }
    }

    /**
     * Requires a SpineActor, or check throws. It returns false when the skeleton has no valid
     * texture, so the attach is deferred, and throws when the texture is valid but the skeleton is
     * not loaded yet.
     */
    private fun canAttach(obj: DisplayObject): Boolean {
        check(obj is SpineActor)
        val attachedSpine = obj.spineObject
        val texture = attachedSpine.getTexture()
        if (texture != null && texture.isValid()) {
            if (!attachedSpine.isLoaded()) {
                DebugLogger.putValue("attachment actor", obj.getName())
                DebugLogger.putValue("actor", getName())
                throw IllegalStateException("Object to attach is not loaded yet")
            }
            return true
        }
        return false
    }

    fun getCurrentGait(): Gait {
        return stance?.getGait() ?: getBaseGait()
    }

    fun getStartLeg(): Int? {
        return getCurrentGait().getStartLeg()
    }

    fun getStartPhase(): GaitPhase {
        return getCurrentGait().getStartPhase()
    }

    fun getEndLeg(): Int? {
        return getCurrentGait().getEndLeg()
    }

    fun getEndPhase(): GaitPhase {
        return getCurrentGait().getEndPhase()
    }

    /**
     * A NaN time scale falls back to defaultSpeed; for example, NaN with defaultSpeed 1 gives 1.
     */
    fun getCurrentGaitSpeed(): Float {
        val timeScale = getCurrentGait().getTimeScale()
        return if (timeScale.isNaN()) defaultSpeed else timeScale
    }

    fun getGaitSpeed(): Float {
        val gait = getCurrentGait()
        if (!gait.getSpeed().isNaN()) {
            return gait.getSpeed()
        }
        return fallbackScale
    }

    fun isTurnAllowed(): Boolean {
        return getCurrentGait().isTurnAllowed()
    }

    fun isStopAllowed(): Boolean {
        return getCurrentGait().isStopAllowed()
    }

    /**
     * getValue throws NoSuchElementException when gaitName has no registered gait.
     */
    fun getBaseGait(): Gait {
        return gaits.getValue(gaitName)
    }

    /**
     * Registers or replaces the gait before renaming, so the gaitName observer finds it and
     * updates currentSpeed for walk and run.
     */
    fun setGait(value: Gait) {
        gaits[value.getName()] = value
        gaitName = value.getName()
    }

    /**
     * Throws IllegalStateException on a duplicate name; setGait is the way to replace a gait.
     */
    fun registerGait(gait: Gait) {
        check(gaits[gait.getName()] == null) { "Gait is already registered, name=" + gait.getName() }
        gaits[gait.getName()] = gait
    }

    /** Puts [gait] under its name, replacing a gait of that name (a scene's own handler on it). */
    fun addGait(gait: Gait) {
        gaits[gait.getName()] = gait
    }

    open fun getGaitNames(): Set<String> {
        return animationNamesFor("walk") + animationNamesFor("run")
    }

    open fun getMoveAnimationName(): String {
        return gaitName
    }

    fun requireStance(): Stance {
        return checkNotNull(stance)
    }

    fun isNavGraphReady(): Boolean {
        return landscapeContext.isReady()
    }

    fun getSunElevation(): Double {
        return getLandscape().context.getModel().getSun().position.elevation
    }

    fun isNight(): Boolean {
        // True when the sun elevation from the landscape model is below -6.0.
        return getSunElevation() < -6.0
    }

    fun isSpawnLockHeld(): Boolean {
        return spawnLockCount != 0
    }

    fun getIdleVariant(): String {
        // "0" and "default" match the "<gait>/0" and "<gait>/default" names in animationNamesFor.
        return if (has45Animations) "0" else "default"
    }

    fun getWalkVariant(): String {
        if (has45Animations) {
            // The variant depends on the angle derived from the animation name on track 0.
            return DirectionHelper.getWalkVariant(getAngleAtFirstTrack())
        }
        return "default"
    }

    fun getLegSuffix(): String {
        // The leg is mirrored unless direction is 2. With direction 2 and leadingLeg 0 the suffix
        // is empty, so "_left" is returned.
        val suffix = lookupSuffix(if (getDirection() == 2) leadingLeg else Direction.flip(leadingLeg))
        return if (suffix == "") "_left" else suffix
    }

    fun getFirstTrack(): SpineTrackEntry? {
        return getTrack(0)
    }

    fun getFirstTrackName(): String {
        return animName[0]
    }

    fun getTrackName(track: Int): String {
        // Index into the 5-slot array; any index outside 0 to 4 throws.
        return animName[track]
    }

    fun getTrack(track: Int): SpineTrackEntry? {
        return animTrack[track]
    }

    fun requireTrack(track: Int): SpineTrackEntry {
        return checkNotNull(getTrack(track))
    }

    /**
     * Before throwing, it logs the actor name, the mirrored name of track 0 and the disposed flag,
     * which helps tell a disposed actor from one that never played.
     */
    fun requireFirstTrack(): SpineTrackEntry {
        val entry = animTrack[0]
        if (entry != null) {
            return entry
        }
        DebugLogger.putValue("actor.name", getName())
        DebugLogger.putValue("animName[0]", getFirstTrackName())
        DebugLogger.putBoolean("isDisposed", isDisposed())
        throw IllegalStateException("animTrack[0] is null")
    }

    fun getCurrentDirectionalLeg(): Int {
        return getDirectionalIndex(leadingLeg)
    }

    fun getDirectionalIndex(i: Int): Int {
        if (getDirection() == 2) {
            return i
        }
        return Direction.flip(i)
    }

    /**
     * Same mapping as getDirectionalIndex: the value is kept for direction 2 and flipped
     * otherwise.
     */
    fun mirrorByDirection(leg: Int): Int {
        if (getDirection() == 2) {
            return leg
        }
        return Direction.flip(leg)
    }

    protected open fun isActivityAllowed(request: String): Boolean {
        // The base class allows no activity, so requestActivity returns false unless a subclass
        // overrides this.
        return false
    }

    protected open fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
    }

    protected open fun onPrepare() {
    }

    protected open fun onSetup() {
    }

    open fun getAnimationOffset(animName: String): Float {
        return 0f
    }

    /**
     * The base class returns 0, which getDirectionalAngle maps to 180 when direction is 1.
     */
    open fun getAngleByAnimation(anim: String, time: Float = 0f, duration: Float = 1f): Int {
        return 0
    }

    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        return null
    }

    open fun getCount(): Int {
        return trackCount
    }

    /**
     * trackEntry is the entry that was on the track before the new one replaced it.
     */
    open fun onAnimationPlayed(trackIndex: Int, data: AnimationData, trackEntry: SpineTrackEntry?) {
    }

    open fun resetLeadingLeg() {
        leadingLeg = 0
    }

    fun getProjectedScale(): Float {
        // Actor scale times projector scale; it throws until the actor has a projector.
        val projector = checkNotNull(getProjector()) { "Projector must be available. Use the method after the actor is added to Landscape" }
        return getScale() * projector.getTransform().getScale()
    }

    /**
     * The new skin is put on the skeleton before the old one is destroyed, so the skeleton never
     * points at a destroyed skin. The old skin is destroyed even when the skeleton is disposed.
     */
    fun setCompositeSkin(compositeSkin: CppSpineCompositeSkin?) {
        if (this.composite == compositeSkin) {
            return
        }

        if (!this.spineObject.isDisposed()) {
            this.spineObject.getSkeleton().setSkin(compositeSkin)
        }

        val oldCompositeSkin = this.composite
        oldCompositeSkin?.destroy()

        this.composite = compositeSkin
    }

    open fun getCurrentBounds(): Rectangle {
        // Spine bounds scaled by this actor's scale.
        return spineObject.getBounds(0).multiply(getScale())
    }

    /**
     * When the skeleton has the empty skin and defaultSkin is set, defaultSkin is applied just for
     * the measurement and the old skin is restored afterwards. With boundsAnimationName set, the
     * pose of that animation is measured on track 0; the tracks are emptied afterwards, and
     * animTrack and animName are left as they were.
     */
    open fun getDefaultBounds(): Rectangle {
        val skin = spineObject.getSkeleton().getSkin()
        val defaultSkin = this.defaultSkin
        var skinChanged = false
        if (skin == "" && defaultSkin != null) {
            if (spineObject.isLoaded()) {
                check(!spineObject.isDisposed())
                spineObject.getSkeleton().setSkin(defaultSkin)
            }
            skinChanged = true
        }
        val bounds: Rectangle
        if (boundsAnimationName != null) {
            val state = spineObject.getState()
            state.setAnimation(0, checkNotNull(boundsAnimationName), true)
            spineObject.update(0f)
            bounds = spineObject.getBounds(0)
            spineObject.getState().clearTrack(0)
            spineObject.getState().setEmptyAnimations(0f)
        } else {
            bounds = spineObject.getBounds(1)
        }
        if (skinChanged && spineObject.isLoaded()) {
            check(!spineObject.isDisposed())
            spineObject.getSkeleton().setSkin(skin)
        }
        return bounds.multiply(getScale())
    }

    fun getBoundsForAnimation(animName: String): Rectangle {
        // The animation stays on track 0 of the Spine state after this returns, and the mirrored
        // arrays are not updated.
        spineObject.getState().setAnimation(0, animName, true)
        spineObject.update(0f)
        return spineObject.getBounds(0)
    }

    fun detectAnimations() {
        // Must run after the skeleton is loaded, since it queries the state for these names.
        hasTurnAnimation = spineObject.getState().hasAnimation("walk/turn") || spineObject.getState().hasAnimation("walk/0_to_45")
                || spineObject.getState().hasAnimation("walk/0_to_45_left")
        has45Animations = spineObject.getState().hasAnimation("walk/45") || spineObject.getState().hasAnimation("walk/from_45")
    }

    // Setter for trackEntry
    fun setTrackAnimation(trackIndex: Int, name: String, trackEntry: SpineTrackEntry) {
        val animTrackBefore = animTrack[trackIndex]
        // Removing the old entry's pending listener stops its completion callback from firing
        // after it has been replaced.
        if(animTrackBefore != null) {
            // remove previous entry from listener
            clearTrack2(trackIndex)
        }
        animName[trackIndex] = name
        animTrack[trackIndex] = trackEntry
    }

    /**
     * Clears only the local mirror and the listener; the Spine track keeps playing.
     */
    fun clearTrack2(trackIndex: Int) {
        val track = getTrack(trackIndex)

        if (track != null && track.isListenerPending()) {
            track.removeListener()
        }

        animTrack[trackIndex] = null
        animName[trackIndex] = ""
    }

    fun clearAllTracks() {
        // Empties the Spine tracks, resets the pose and clears the mirror, so both sides agree
        // that nothing is playing.
        spineObject.getState().clearTracks()
        spineObject.getState().setEmptyAnimations(0f)
        spineObject.getSkeleton().setToSetupPose()
        animName.fill("")
        animTrack.fill(null)

        if (MpLogger.rd && loggingEnabled) {
            p("===  ${getName()}: clear all tracks")
        }
    }

    fun setEmptyAnimation(trackIndex: Int = 0) {
        // The mirror is cleared first; update(0f) applies the empty pose at once.
        clearTrack2(trackIndex)
        spineObject.getState().setEmptyAnimation(trackIndex, 0f)
        spineObject.update(0f)
    }

    fun stopAnimation(trackIndex: Int, mixDuration: Float = 0f) {
        // With a mixDuration above 0, the old animation fades out over that time, while the mirror
        // forgets it immediately.
        spineObject.getState().setEmptyAnimation(trackIndex, mixDuration)
        clearTrack2(trackIndex)
    }

    /**
     * Changes only the mirrored name; the entry and the Spine state stay as they are.
     */
    fun setTrackNameValue(index: Int, name: String) {
        animName[index] = name
    }

    // Play a given animation track on the Spine object
    fun setAnimation(trackIndex: Int = 0, name: String, loop: Boolean = false, inertia: Boolean = false): SpineTrackEntry {
        // update(0f) applies the first frame immediately, so bones and bounds reflect the new
        // animation before the next tick.
        val animation = spineObject.setAnimation(trackIndex, name, loop, inertia)
        setTrackAnimation(trackIndex, name, animation)
        spineObject.update(0f)
        return animation
    }

    fun setAnimation(name: String, loop: Boolean = false, inertia: Boolean = false): SpineTrackEntry {
        return setAnimation(0, name, loop, inertia)
    }

    fun playAnimation(
        trackIndex: Int = 0,
        name: String,
        loop: Boolean = false,
        enqueue: Boolean = false,
        timeScale: Float = 1f,
        mixDuration: Float = 0f,
        onComplete: (() -> Unit)? = null
    ): SpineTrackEntry {
        val previousEntry = animTrack[trackIndex]
        val entry: SpineTrackEntry
        // A plain replace when there is no queueing and no mix.
        if (!enqueue && mixDuration == 0f) {
            entry = spineObject.getState().setAnimation(trackIndex, name, loop)
        } else {
            // With a mix, an empty animation is set first and the new one is added after it with
            // delay 0, so it mixes in from the empty pose over mixDuration.
            if (mixDuration != 0f) {
                spineObject.getState().setEmptyAnimation(trackIndex, 0f)
            }
            entry = spineObject.getState().addAnimation(trackIndex, name, loop, 0f)
        }
        entry.setTimeScale(timeScale)
        entry.setMixDuration(mixDuration)
        // Queued entries are left out of the mirror and of onAnimationPlayed; only animations that
        // start now are recorded.
        if (!enqueue) {
            setTrackAnimation(trackIndex, name, entry)
            onAnimationPlayed(trackIndex, AnimationData(name, loop), previousEntry)
        }
        spineObject.update(0f)
        if (onComplete != null) {
            // event type 3 is the completion of the animation
            entry.setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    onComplete()
                }
            }
            return entry
        }
        return entry
    }

    fun playAnimation(name: String, loop: Boolean = false, enqueue: Boolean = false, timeScale: Float = 1f, mixDuration: Float = 0f): SpineTrackEntry {
        return playAnimation(0, name, loop, enqueue, timeScale, mixDuration)
    }

    // showing a given frame of the defined animation and stops
    fun setAnimationFrame(i: Int, name: String, frame: Int = 0): SpineTrackEntry {
        val animation: SpineTrackEntry = setAnimation(i, name)
        spineObject.update(0f)
        // After setAnimation the entry is already at frame 0, so setFrame is skipped for it; stop
        // then freezes the pose.
        if (frame != 0) {
            animation.setFrame(frame)
        }
        animation.stop()
        return animation
    }

    fun setAnimationFrame(name: String, frame: Int = 0): SpineTrackEntry {
        return setAnimationFrame(0, name, frame)
    }

    fun playWalkFrame() {
        val entry = setAnimation(0, resolveAnimationName(getWalkVariant()))
        // The frame comes from the leg; for example, with 24 frames and a leg that maps to 2 the
        // pose freezes at frame 12, otherwise at frame 0.
        entry.setFrame(getFrameIndex(entry, leadingLeg))
        entry.stop()
    }

    fun setWalkFrame(leg: Int) {
        leadingLeg = leg
        isStanding = false
        playWalkFrame()
    }

    fun setStand(angle: Int = -1) {
        isStanding = true
        leadingLeg = 0
        // -1 means use the current angle of track 0; other values are normalized, so -90 becomes
        // 270.
        val resolvedAngle = if (angle != -1) (angle + 360) % 360 else getAngleAtFirstTrack()
        val (directionName, newDirection) = DirectionHelper.getIdleDirection(resolvedAngle)
        val stance = this.stance
        var animationName = if (stance != null) stance.getPrefix() + "/idle/" + directionName else "idle/$directionName"
        setDirection(newDirection)
        // The fallback runs from the stance or plain idle direction, to "idle/default", to
        // "idle/stand", which is used without a presence check.
        if (!spineObject.getState().hasAnimation(animationName)) animationName = "idle/default"
        setAnimationFrame(if (!spineObject.getState().hasAnimation(animationName)) "idle/stand" else animationName)
    }

    // Prefixes the name with the gait prefix, the gait may replace the name
    fun resolveAnimationName(name: String): String {
        // For example, with prefix "horse" and no gait animation name, "default" resolves to
        // "horse/default"; a gait animation name replaces the argument.
        val gait = getCurrentGait()
        val animationName = gait.getAnimationName() ?: name
        val prefix = gait.getPrefix()
        if (prefix != null) {
            return "$prefix/$animationName"
        }
        return animationName
    }

    fun getTrackAngle(trackEntry: SpineTrackEntry): Int {
        // An entry with no animation name counts as angle 0.
        val name = trackEntry.getAnimationName() ?: return 0

        return getAngleByAnimation(name, trackEntry.getTrackTime(), trackEntry.getTrackDuration())
    }

    fun getFrameIndex(trackEntry: SpineTrackEntry, leg: Int): Int {
        // The product is truncated: 25 frames times 0.5 gives frame 12.
        return (trackEntry.getFrameCount() * getFrameFraction(leg)).toInt()
    }

    open fun getFrameFraction(leg: Int): Float {
        // Leg 2 after direction mirroring starts mid-cycle; everything else starts at 0.
        if (getDirectionalIndex(leg) == 2) {
            return 0.5f
        }
        return 0f
    }

    fun getDirectionalAngle(animName: String): Int {
        var angle = getAngleByAnimation(animName)

        // For direction 1 the angle is overridden by name: "walk/45" gives 135, "/from_45" gives
        // 225, and names containing "/0" or an angle of 0 give 180. The order matters because
        // "walk/0_to_45" contains "/0".
        if (getDirection() == 1) {
            if (animName.contains("/45")) {
                angle = 135
            } else if (animName.contains("/from_45")) {
                angle = 225
            } else if (animName.contains("/0") || angle == 0) {
                angle = 180
            }
        }

        // Adding 360 before the modulo normalizes negatives; for example, -90 gives 270.
        angle += 360
        return angle % 360
    }

    fun getAngleAtFirstTrack(): Int {
        return getDirectionalAngle(getFirstTrackName())
    }

    fun getCurrentAnimationSpeed(): Float {
        val current = spineObject.getState().getCurrent(0)
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null) {
                // Progress is trackTime / duration; for example, 0.3 into a 1.2 second animation
                // gives 0.25.
                return getSpeedForAnimation(animationName, current.getTrackTime() / current.getTrackDuration())
            }
        }
        return 0f
    }

    protected open fun getSpeedForAnimation(name: String, progress: Float): Float {
        val speedFunction = this.speedFunction
        if (speedFunction != null) {
            val value = speedFunction(name, progress)
            if (!value.isNaN()) {
                return value
            }
        }
        // Turns and the end, finish, stop and "rotation/0" animations of the current gait count as
        // standing still.
        if (name.contains("/turn")) {
            return 0f
        }
        if (listOf("$gaitName/end", "$gaitName/finish", "$gaitName/stop", "rotation/0").contains(name)) {
            return 0f
        }
        val value: Float
        val factor: Float
        // Names that start with "run" return runSpeed unscaled. "rotation/45" at progress 0.25
        // gives |0.25 - 0.5| × 2 = 0.5. Walk animations give walkSpeed times the gait time scale,
        // such as 100 × 1 = 100.
        if (!name.startsWith("walk") && !name.contains("walk/") && name != getMoveAnimationName()) {
            if (name.startsWith("run")) {
                return runSpeed
            }
            if (!listOf("rotation/45", "rotation/from_45").contains(name)) {
                return 0f
            }
            value = abs(progress - 0.5f)
            factor = 2f
        } else {
            value = walkSpeed
            factor = getCurrentGaitSpeed()
        }
        return value * factor
    }

    open fun getOffsetVector(): Vector2 {
        return Vector2(Direction.sign(getDirection()), 0f)
    }

    fun getWalkVelocity(): Float {
        // The gait speed is signed by direction and scaled by the gait time scale and the clock
        // speed scale.
        return getGaitSpeed() * Direction.sign(getDirection()) * getCurrentGaitSpeed() * Clock.getSpeedScale()
    }

    fun computeScreenOffset(time: Float): Float {
        // Dividing by the speed scale cancels the one inside getWalkVelocity. With gait speed 35,
        // time scale 1 and time 2, the offset is 35 in magnitude.
        val scaledTime = time / Clock.getSpeedScale() / 2f
        return getWalkVelocity() * scaledTime
    }

    // distance covered during one cycle of the idle variant animation
    fun getCycleDistance(): Float {
        val name = resolveAnimationName(getIdleVariant())
        val animationDuration = spineObject.getState().getAnimationDuration(name)
        // The speed scale cancels here too: |gait speed × time scale| × the duration of the
        // idle-variant animation.
        return abs(getWalkVelocity()) * animationDuration / Clock.getSpeedScale()
    }

    // velocity for the angle; angle must be a multiple of 45
    fun getDirectionVelocity(angle: Int): Vector2 {
        // Horizontal speed is scaled by getZScale and vertical speed uses verticalOffset. Other
        // angles must be 45 plus a multiple of 90, or check throws. The result is then multiplied
        // componentwise by the direction vector, the gait time scale and the clock speed scale.
        val velocity = when (angle) {
            0, 180 -> Vector2(getGaitSpeed() * getZScale(), 0f)
            90, 270 -> Vector2(0f, verticalOffset)
            else -> {
                val diagonal = angle - 45
                check(diagonal % 90 == 0 && diagonal / 90 <= 3)
                Vector2(diagonalOffset, diagonalOffset)
            }
        }
        return velocity.scaleBy(DirectionHelper.getDirectionVector(angle)).multiply(getCurrentGaitSpeed()).multiply(Clock.getSpeedScale())
    }

    fun getPlacementAt(angle: Int, time: Float): Vector2 {
        // Halved and divided by the speed scale, as in computeScreenOffset.
        val scaledTime = time / Clock.getSpeedScale() / 2f
        return getDirectionVelocity(angle).multiply(scaledTime)
    }

    fun getBonePosition(boneName: String): Vector2 {
        return spineObject.getBonePosition(boneName).multiply(getScale())
    }

    fun getDirectedBonePosition(boneName: String): Vector2 {
        val position = getBonePosition(boneName)
        // Writes the x value of the returned vector in place, multiplying it by the direction
        // sign.
        position.getData()[0] = position.getData()[0] * Direction.sign(getDirection())
        return position
    }

    fun getDirectedPosition(rawPos: Vector2): Vector2 {
        // Scales the raw position by the actor scale and mirrors x by direction; y keeps its sign.
        return rawPos.multiply(getScale()).scaleBy(Vector2(Direction.sign(getDirection()), 1f))
    }

    fun getWorldPositionOfBone(boneName: String): Vector2 {
        return getDirectedBonePosition(boneName).add(getWorldPositionXY())
    }

    fun getGroundHeight(): Float {
        // The y of the "ground" bone is scaled by the projected scale, projected at this actor's
        // world z, and converted to local y; a projector is required.
        val y = spineObject.getBonePosition("ground").getData()[1]
        val projector = requireProjector()
        return projector.toLocalY(projector.projectHeight(y * getProjectedScale(), getWorldZ()))
    }

    fun updateColorTransform(ambientSlots: Array<String>) {
        // Every slot gets either the fresh ambient transform or the light transform, both taken at
        // the same camera distance; slotNames requires the skeleton to be loaded.
        val distance = getWorldZ() / landscapeView.camera.focalLength
        val ambientTransform = createColorTransform()
        applyLightColorTransform(landscapeView.getContext(), ambientTransform, distance)
        val lightTransform = spineObject.requestColorTransform()
        applyLightColorTransform(getContext(), lightTransform, distance, "light")
        for (slot in slotNames) {
            val isAmbient = ambientSlots.contains(slot)
            spineObject.setSlotColorTransform(slot, if (!isAmbient) lightTransform else ambientTransform, false)
        }
        applyColorTransform()
    }

    fun updateLightSlots(lightSlots: Array<String>) {
        // Only the listed slots are updated; the others keep their current transforms.
        if (isLoaded) {
            val distance = getWorldZ() / landscapeView.camera.focalLength
            val lightTransform = spineObject.requestColorTransform()
            applyLightColorTransform(getContext(), lightTransform, distance, "light")
            for (slot in slotNames) {
                if (lightSlots.contains(slot)) {
                    spineObject.setSlotColorTransform(slot, lightTransform, false)
                }
            }
        }
    }

    protected fun updatePivotAttachment() {
        if (spineObject.getSkeleton().hasSlot("pivot")) {
            // "spot_red" is shown on the pivot slot in debug mode or while highlightPivot is true;
            // otherwise the slot gets the empty name.
            spineObject.setAttachment("pivot", if (!Clock.getDebugMode().getValue() && !highlightPivot) "" else "spot_red")
        }
    }

    // Attaches the actor to the slot of this skeleton
    fun attachActorToSlot(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actor: SpineActor) {
        // The record is stored under the actor name even when canAttach defers the skeleton
        // attach; the cast throws if the name is null.
        val id = actor.getName() as String
        val attached = canAttach(actor)
        if (attached) {
            spineObject.attachActorToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor)
        }
        attachments[id] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor, !attached)
    }

    // Attaches the actor with the given name once it is found in the parent
    fun attachActorByName(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, actorName: String) {
        // The actor reference stays null until notifyChangedCallback finds a child with this name.
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)

        notifyChangedCallback()
    }

    fun notifyChangedCallback() {
        // find actors by name and attach them to given slot in this dob
        for ((key, value) in attachments) {
            // Only records without an actor, or whose attach was deferred, are resolved. Names that
            // are missing or not attachable yet are skipped, and a later call tries them again. The
            // parent must be a DisplayObjectContainer, or the cast throws.
            if (value.actor == null || value.isDeferred) {
                val parent = this.parent as DisplayObjectContainer
                val child = value.actor ?: parent.getChildByNameOrNull(key)
                if (child == null || !canAttach(child)) {
                    continue
                }
                check(child is SpineActor)
                value.actor = child
                value.isDeferred = false
                spineObject.attachActorToSlot(value.slot, value.bone, value.mass, value.scale, value.angBias, value.sx, value.sy,
                    value.x, value.y, value.mixDuration, value.discardSlot, child)
            }
        }
    }

    fun removeSkeletonFromSlot(actorName: String) {
        // Throws when no record exists for the name.
        val attachment = checkNotNull(attachments.remove(actorName))
        spineObject.removeSkeletonFromSlot(attachment.slot)
    }

    fun hasAttachedActor(actor: SpineActor): Boolean {
        return attachments[actor.getName()] != null
    }

    fun isAttachedToActor(): Boolean {
        return hostActor != null
    }

    fun attachActor(actor: SpineActor, x: Float = 0f, y: Float = 0f) {
        // Uses slot and bone "container".
        attachActor(actor, "container", "container", x, y)
    }

    fun attachActor(actor: SpineActor, slotName: String, boneName: String, x: Float = 0f, y: Float = 0f) {
        // The host must not itself be attached to another actor.
        require(!isAttachedToActor())
        val hostActor = this.hostActor
        require(!(hostActor != null && hostActor.hasAttachedActor(this)))
        // The ratio of screen scales keeps the attached actor's on-screen size. For example, a
        // host at screen scale 0.5 and an actor at 0.25 give 0.5. The sign product keeps its
        // facing relative to the host.
        val projectorScale = actor.getScreenScale() / getScreenScale()
        attachActorToSlot(slotName, boneName, 0f,
            Direction.sign(facing) * Direction.sign(getDirection()) * Direction.sign(actor.facing) * Direction.sign(actor.getDirection()) * projectorScale,
            0f, 0f, 0f, x, y, 0f, true, actor)
        // The host draws the actor through the skeleton, so the actor's own rendering is hidden.
        getDobsDrawnByMyself().add(actor)
        actor.setVisible(false)
        actor.hostActor = this
        // The placement is saved before scale, position and parent change, so detachActor can
        // restore it.
        savedPosScale[actor] = SavedPlacement().apply {
            positionX(actor.getX())
            positionY(actor.getY())
            scale(actor.getScale())
            parent(actor.parent)
            bounds().assign(actor.getBounds())
        }
        actor.setProjected(false)
        // Bounds are rescaled by dividing by the old scale and multiplying by the new one.
        actor.getBounds().assign(actor.getBounds().divide(actor.getScale()).multiply(projectorScale))
        actor.setScale(projectorScale)
        actor.setX(x)
        actor.setY(y)
        actor.parent = this
    }

    fun detachActor(actor: SpineActor) {
        // Requires the actor to be attached; a missing saved placement also throws below.
        checkNotNull(actor.hostActor)
        val name = actor.getName() as String
        removeSkeletonFromSlot(name)
        getDobsDrawnByMyself().remove(actor)
        actor.setProjected(true)
        val placement = checkNotNull(savedPosScale.remove(actor))
        actor.parent = placement.parent()
        actor.setX(placement.positionX())
        actor.setY(placement.positionY())
        actor.setScale(placement.scale())
        actor.getBounds().assign(placement.bounds())
        actor.setVisible(true)
        actor.hostActor = null
    }

    fun detachFromHost() {
        hostActor?.detachActor(this)
    }

    fun hasActivity(): Boolean {
        return activity != null || goingActivity != null
    }

    fun isActivityAssigned(activityId: String): Boolean {
        // Counts as assigned while either the current or the pending activity matches and it is
        // not finished.
        return (activity == activityId || goingActivity == activityId) && !isActivityFinished
    }

    fun requestActivity(activityId: String): Boolean {
        val oldActivity = activity
        val result = isActivityAllowed(activityId)
        // An allowed request must already have put the id in activity or goingActivity; otherwise
        // state is logged and IllegalStateException is thrown.
        if (result && !isActivityAssigned(activityId)) {
            DebugLogger.putValue("activityId", activityId)
            DebugLogger.putValue("this.activity", activity)
            DebugLogger.putValue("this.goingActivity", goingActivity)
            DebugLogger.putValue("oldActivity", oldActivity)
            DebugLogger.putValue("script", getScript()?.describe())
            throw IllegalStateException("activityId not assigned")
        }
        return result
    }

    fun enterGoingActivity() {
        check(!isDisposed())
        // Promotes the pending activity to current with one event instead of one event per
        // property write.
        if (goingActivity == null) {
            throw IllegalStateException("goingActivity is null on enter for " + getName())
        }
        if (activity == goingActivity) {
            return
        }
        p("enterGoingActivity() value=$goingActivity for ${getName()}")
        runWithoutEvents {
            activity = goingActivity
            goingActivity = null
        }
        dispatchActivityChange()
    }

    fun resetActivityIfNeeded() {
        if (activity == null && goingActivity == null) return

        // Marks the activity finished only when one is current or pending; the observer dispatches
        // the change.
        isActivityFinished = true
    }

    fun exitActivity() {
        if (activity == null && goingActivity == null && !isActivityFinished) {
            return
        }
        // Clears all three fields under the lock, then fires a single event.
        runWithoutEvents {
            activity = null
            goingActivity = null
            isActivityFinished = false
        }
        dispatchActivityChange()
    }

    fun lock(releaseCallback: () -> Unit) {
        // Throws when already locked; the callback runs once after the value turns false.
        check(!isLocked.getValue())
        onReleaseLock = releaseCallback
        isLocked.setValue(true)
    }

    fun releaseLock() {
        check(isLocked.getValue())
        val callback = onReleaseLock
        onReleaseLock = null
        isLocked.setValue(false)
        callback?.invoke()
    }

    override fun dispose() {
        // A running script is cancelled while the cancelling flag is set. The composite skin is
        // destroyed and track listeners are removed, so no callbacks fire after disposal;
        // super.dispose runs last.
        setScriptCancellingBeforeDispose(true)
        val script = getScript()
        if (script != null && script.isRunning) {
            getScript()?.cancel()
        }
        setScriptCancellingBeforeDispose(false)
        setCompositeSkin(null)
        for ((i, entry) in animTrack.withIndex()) {
            if (entry != null) {
                if (entry.isListenerPending()) {
                    entry.removeListener()
                }
                animTrack[i] = null
            }
        }
        super.dispose()
    }

    override fun doPlayStateChange(isPlay: Boolean) {
        if (content !is SpineObject) {
            return
        }
        // Syncs Spine playback with the actor's play state, but only when the content is a
        // SpineObject.
        spineObject.setPlaying(isPlayState())
    }
}
