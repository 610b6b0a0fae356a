/*
 * Base actor for village humans drawn with a Spine skeleton: it keeps a carried item attached to a
 * hand or center slot, builds the skin from cloth, extra and weather state, and layers head and
 * hand tracks over the body animation. Track 0 holds the body clip, track 1 the hand pose chosen
 * from the walk name and carry state, and tracks 3 and 4 the head turns driven by the current
 * BackgroundTask. Step events arrive on track 5. A direction change detaches the carry item and
 * re-attaches it to the mirrored slot. Skin setters all go through applySkinsIfReady, so nothing
 * is applied before load or after disposal.
 */
package village.human

import spot.Spot
import animation.AnimationBuilder
import animation.SpineAnimation
import animation.Animations
import app.script.Script
import app.spine.ActivityParams
import app.spine.SpineActor
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.DirectionHelper
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import carry.CarryNames
import command.Command
import culture.CultureController
import delegates.Delegation
import geom.AngleUtil
import geom.Vector2
import app.grandma.GrandmaActor
import grandpa.Grandpa
import head.HeadNames
import math.MathConstants
import rs.core.MpLogger
import rs.core.event.Signal
import rs.core.logDebug
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundNames
import app.core.Counts
import geom.Direction
import app.level.VillageArena
import app.level.VillageLandscape
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

abstract class AbstractHuman(arena: Arena) : ArenaActor(arena) {
    /**
     * Fires with 0 for a plain step event, 1 for step_left and 2 for step_right, before the step
     * sound plays.
     */
    val onStep = Signal<Int>()

    /**
     * Side the item is carried on, stored relative to direction 1. A value of 0 means nothing is
     * carried, and hasCarryItem treats any nonzero value as carrying, even when carryItem is null.
     */
    var carryDirection = 0

    /**
     * Kept so the item can be re-attached after a direction change. Only addCarryItem sets it, and
     * only removeCarryItem with a matching name clears it.
     */
    var carryItem: CarryItem? = null
        private set

    var isFlagged = false

    /**
     * Slot and bone used for carry type 4. attachCarryItem fails its checkNotNull for type 4 until
     * setCarrySlot has filled both.
     */
    private var carrySlotName: String? = null
    private var carryBoneName: String? = null

    /**
     * Replaces the base skin while precipitation is active, but only when the base skin is listed
     * in allowedSkins (see resolveSkinName).
     */
    var overrideSkin: String? = null

    /**
     * Position in getDefaultSkinNames, advanced and wrapped by switchToNextSkin.
     */
    private var skinIndex = 0

    var head2PoseTarget: ScriptTarget? = null

    /**
     * Countdown that updateHeadTracking decrements by each delta. When it reaches zero, head
     * variation falls back to RANDOM.
     */
    private var remainingTime = 0

    /**
     * Actor the head turns toward in updateHeadTracking. When null, target tracking is skipped.
     */
    var target: Actor? = null

    var humanInfo: HumanInfo? = null

    override val defaultLayer: Int = 1

    override val isSolid: Boolean = true

    /**
     * Created on first use from Counts.seed(). It only picks the end head turn in
     * playHandAnimationForward.
     */
    private val headRandom by lazy { Random(Counts.seed()) }

    /**
     * Each change re-applies the composite skin, but only once the skeleton is loaded and not
     * disposed.
     */
    var clothSkin: String? by Delegation.observable<String?>(null) { applySkinsIfReady() }

    var extraSkin: String? by Delegation.observable<String?>(null) { applySkinsIfReady() }

    var allowedSkins = arrayOf<String>()

    /**
     * Slots (the hat's) whose alpha follows isHatVisible. Replacing this array does not refresh alpha by
     * itself; the next hat change or initSlots does.
     */
    var hatSlotNames = arrayOf<String>()

    /**
     * Setting a name loads <name>.skel, or grandpa.skel for null. It then takes the track index
     * from trackIndexes (default 1) and invalidates the skeleton.
     */
    var skeleton: String? by Delegation.observable<String?>(null) { value ->
        spineObject.setSkeleton((value ?: "grandpa") + ".skel")
        setTrackIndex(trackIndexes[value] ?: 1)
        invalidateSkeleton()
    }

    /**
     * Consulted only inside the skeleton observer, so it must be filled before skeleton is
     * assigned.
     */
    protected var trackIndexes: Map<String, Int> = emptyMap()

    /**
     * The observer writes alpha 1 or 0 to every slot in hatSlotNames.
     */
    var isHatVisible: Boolean by Delegation.observable(false) { updateHatVisibility() }

    /**
     * Mix time used when track 3 is emptied before a random head clip is queued.
     */
    var mixDuration = 0.3f

    /**
     * Decides what doTrackComplete does at a body-clip change: RANDOM and RANDOM_FORWARD start a
     * new head cycle, while NONE and TARGET leave head tracks alone.
     */
    var headVariation = HeadVariation.RANDOM
        private set

    private val defaultScaleCount = 8

    /**
     * Default movement: speed 50 with the per-axis speeds left as NaN, motion driven by the
     * animation, and a minimum distance of 10.
     */
    init {
        setSpeed(50f)
        setSpeedX(Float.NaN)
        setSpeedZ(Float.NaN)
        setMoveMode(ArenaActor.MoveMode.BY_ANIMATION)
        setMinDistance(10f)
        isHatVisible = true
    }

    /** Its walk gait's handler reports each walk to its behavior, whose walk listener gives the walk step sounds and hand tracks. */
    private val behavior = HumanBehavior(this, "walk")

    init {
        gaitWalk.handler = object : walk.Gait.GaitHandler() {
            override fun onStart(command: Command, walkTrack: SpineTrackEntry, i: Int) = behavior.walkStarted(command, walkTrack, i)
            override fun onFinish() = behavior.walkFinished()
        }
    }

    /**
     * Re-dispatches the step to listeners, then plays a random sound from the winter or normal
     * step set, depending on the current season id.
     */
    private fun onStepEvent(foot: Int) {
        onStep.dispatch(foot)
        val sounds = if (getContext().getModel().season == "winter") {
            VillageArena.snowStepSounds
        } else {
            VillageArena.grassStepSounds
        }
        getLandscape().playSound(SoundNames.pick(sounds))
    }

    /**
     * Maps a body clip name to the head-track folder for its facing. Names not listed give null,
     * and callers then fall back to tracks/head2/0/.
     */
    private fun getTrackPath(s: String): String? {
        return when (s) {
            "walk/90_to_90" -> "tracks/head2/45/"
            "walk/45_to_90" -> "tracks/head2/90/"
            "walk/0_to_45" -> "tracks/head2/45/"
            "home_in/direct" -> "tracks/head2/0/"
            "home_in/scene" -> "tracks/head2/0/"
            "walk/0" -> "tracks/head2/0/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            "walk/45" -> "tracks/head2/45/"
            "walk/90" -> "tracks/head2/90/"
            else -> null
        }
    }

    /**
     * Speed during walk/start. Progress is clamped to 0..1, eased from getWalkStartMin to 1, then
     * square-rooted so speed rises early. An eased value of 0.25 yields walkSpeed * 0.5.
     */
    private fun easeWalkStart(animDuration: Float): Float {
        val progress = animDuration.coerceIn(0f, 1f)
        val eased = MathConstants.ease(progress, getWalkStartMin(), 1f)
        return walkSpeed * eased.pow(0.5f)
    }

    /**
     * Speed during walk end clips. It interpolates from walkSpeed toward 0 by the value eased
     * between getWalkEndMin and getWalkEndMax. An eased value of 0.4 leaves 60 percent of
     * walkSpeed.
     */
    private fun easeWalkEnd(animDuration: Float): Float {
        val progress = animDuration.coerceIn(0f, 1f)
        val eased = MathConstants.ease(progress, getWalkEndMin(), getWalkEndMax())
        val speed = walkSpeed
        return speed + (0f - speed) * eased
    }

    /**
     * Binds an item to a skeleton slot: an existing SpineActor when actor is given, otherwise a
     * named item. carryDirection is relative to direction 1, so for any other facing the side is
     * flipped before a hand slot is chosen.
     */
    private fun attachCarryItem(
        carryDirection: Int,
        carryType: Int,
        itemName: String,
        actor: Actor? = null,
        width: Float = 1f,
        height: Float = 1f,
        pivot: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        zOrderFraction: Float = 0f,
        scale: Float = 0f,
    ) {
        var side = carryDirection
        if (direction != 1) {
            side = Direction.flip(side)
        }
        // Type 3 uses center_obj and type 4 the slot from setCarrySlot. Every other type uses a
        // hand slot, where side 1 picks object_l and anything else object_r.
        val slotName = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> carrySlotName
                else -> if (side == 1) "object_l" else "object_r"
            }
        )
        val boneName = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> carryBoneName
                else -> if (side == 1) "object_l" else "object_r"
            }
        )
        // The value passed as scale is the base rotation. Hand slots add 90 degrees, while center
        // and custom slots use it unchanged, so with scale 0 a hand item is turned by 90.
        val angle = scale + if (carryType == 3 || carryType == 4) 0f else 90f

        // rotate the pivot by the item angle
        val rotatedPivot = pivot.copy()
        val radians = AngleUtil.toRadians(angle)
        val sinA = sin(radians)
        val cosA = cos(radians)
        val px = rotatedPivot.coords[0]
        val py = rotatedPivot.coords[1]
        // Standard 2D rotation: at 90 degrees, a pivot of (10, 0) becomes (0, 10).
        rotatedPivot.coords[0] = px * cosA - py * sinA
        rotatedPivot.coords[1] = px * sinA + py * cosA

        if (MpLogger.rd && loggingEnabled) {
            logDebug("===$name.attachItemToHand(slot=$slotName bone=$boneName item=$itemName angle=$angle)")
        }
        // A given actor must be a SpineActor. It is attached in place of the named item, and the
        // function returns early.
        if (actor != null) {
            check(actor is SpineActor)
            attachActorToSlot(
                slotName, boneName, width, height, angle, startOffset.coords[0], startOffset.coords[1],
                rotatedPivot.coords[0], rotatedPivot.coords[1], zOrderFraction, true, actor,
            )
            return
        }
        attachActorByName(
            slotName, boneName, width, height, angle, startOffset.coords[0], startOffset.coords[1],
            rotatedPivot.coords[0], rotatedPivot.coords[1], zOrderFraction, true, itemName,
        )
    }

    private fun onCultureChange(controller: CultureController) {
        applySkinsIfReady()
    }

    /**
     * Both change handlers rebuild the skin. A weather change also runs cleanRunDefault, which
     * does nothing here unless a subclass overrides it.
     */
    private fun onWeatherChange(e: Any? = null) {
        applySkinsIfReady()
        cleanRunDefault()
    }

    private fun getBaseSkinName(): String {
        return clothSkin ?: getDefaultClothSkin()
    }

    private fun updateHatVisibility() {
        for (slotName in hatSlotNames) {
            spineObject.setSlotAlpha(slotName, if (isHatVisible) 1f else 0f)
        }
    }

    /**
     * Clears every slot an item could occupy, not only the one in use, because the side may have
     * flipped since the item was attached. It also drops itemName from attachedItems.
     */
    private fun removeCarryItemSlots(itemName: String) {
        val slotName = carrySlotName
        if (slotName != null) {
            spineObject.removeSkeletonFromSlot(slotName)
        }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
    }

    // head animation

    private fun playHeadAnimation(isBackwards: Boolean) {
        // Runs only under a BackgroundTask with head tracks enabled. The folder comes from the
        // animation set's direction folder, else from the first track's folder, else
        // tracks/head2/0/, and head_left or head_right is picked at random from it. isBackwards
        // affects only this first clip, because the completion callback passes false, so turns
        // keep looping until track 3 is cleared.
        val script = getCurrentScript() as? BackgroundTask
        if (script != null && script.headTracksEnabled) {
            val animBase = stance?.let { it.getPrefix() + "/tracks/head/" + actualDirectionSuffix + "/" }
                ?: getTrackPath(getFirstTrackName())
                ?: "tracks/head2/0/"
            val animName = animBase + listOf("head_left", "head_right").random()

            // schedule track 3 and 4
            if (script.getSpineObject().state.hasAnimation(animName)) {
                val track3Name = getTrackName(3).substringAfterLast('/')
                // Track 3 is faded to empty before the new head clip is queued, so the previous
                // turn blends out.
                script.getSpineObject().state.addEmptyAnimation(3, mixDuration, script.getMix(track3Name))
                val track = script.getTrackQueue().add(
                    3,
                    ActivityParams(animName, false, !isBackwards, false, script.getMix("head"), Float.NaN, doSnapToEnd = false),
                ) ?: return
                track.runOnComplete { playHeadAnimation(false) }
            } else {
                // A missing clip is logged only when a specific folder was chosen; a miss in the
                // fallback folder is silent. In both cases track 3 is cleared.
                if (animBase != "tracks/head2/0/" && !spineObject.state.hasAnimation(animName)) {
                    severe("=== $name: Head animation not found: $animName")
                }
                script.getTrackQueue().clearTrack(3, 0.08f)
            }
            // Track 4, which updateHeadTracking uses for target turns, is always cleared so it
            // does not blend over the random turn.
            script.getTrackQueue().clearTrack(4, 0.08f)
        }
    }

    /**
     * Works on head track 3. It first returns from the current turn pose to turns[1], stepping
     * through turns[2] when starting at turns[3]. It then turns toward a random pick of turns[0],
     * turns[2] or turns[3], and restarts on completion.
     */
    private fun playHandAnimationForward() {
        val script = getCurrentScript() as? BackgroundTask
        if (script == null || !script.headTracksEnabled) return

        val start = HeadNames.turns[1]
        val end = when (headRandom.nextInt(3)) {
            0 -> HeadNames.turns[0]
            1 -> HeadNames.turns[2]
            else -> HeadNames.turns[3]
        }

        // return from the current head pose to the start pose
        val baseAnim = getTrackName(3)
        // Clips after the first in each chain use mix 0, so they play back to back. From turns[1],
        // or from any pose not listed, nothing is queued before the new turn.
        if (baseAnim == HeadNames.turns[0]) {
            script.getTrackQueue().add(3, ActivityParams(start, false, true, false, script.getMix(baseAnim), Float.NaN, doSnapToEnd = false))
        } else if (baseAnim == HeadNames.turns[2]) {
            script.getTrackQueue().add(3, ActivityParams(baseAnim, false, true, true, script.getMix(baseAnim), Float.NaN, doSnapToEnd = false))
            script.getTrackQueue().add(3, ActivityParams(start, false, true, false, 0f, Float.NaN, doSnapToEnd = false))
        } else if (baseAnim == HeadNames.turns[3]) {
            script.getTrackQueue().add(3, ActivityParams(baseAnim, false, true, true, script.getMix(baseAnim), Float.NaN, doSnapToEnd = false))
            script.getTrackQueue().add(3, ActivityParams(HeadNames.turns[2], false, true, true, 0f, Float.NaN, doSnapToEnd = false))
            script.getTrackQueue().add(3, ActivityParams(start, false, true, false, 0f, Float.NaN, doSnapToEnd = false))
        }

        // then turn to the chosen end pose
        val track = when (end) {
            // end is always turns[0], turns[2] or turns[3], so the error branch is reached only
            // when add returns null.
            HeadNames.turns[0] -> script.getTrackQueue().add(3, ActivityParams(end, false, true, false, script.getMix(start), Float.NaN, doSnapToEnd = false))
            HeadNames.turns[2] -> script.getTrackQueue().add(3, ActivityParams(end, false, true, false, script.getMix(start), Float.NaN, doSnapToEnd = false))
            HeadNames.turns[3] -> {
                script.getTrackQueue().add(3, ActivityParams(HeadNames.turns[2], false, true, false, script.getMix(start), Float.NaN, doSnapToEnd = false))
                script.getTrackQueue().add(3, ActivityParams(end, false, true, false, 0f, Float.NaN, doSnapToEnd = false))
            }

            else -> null
        } ?: error("track is null, name2=$end")

        track.runOnComplete { playHandAnimationForward() }
        script.getTrackQueue().clearTrack(4, 0.08f)
    }

    /**
     * Returns the script itself or its parent cast to BackgroundTask. A parent of any other type
     * throws ClassCastException.
     */
    private fun findHumanScript(script: Script): BackgroundTask {
        if (script is BackgroundTask) {
            return script
        }
        return script.parent as BackgroundTask
    }

    /**
     * Body yaw in degrees implied by an animation name plus suffix. Fixed poses give ±45 or ±90,
     * with from_ names negative, and _to_ transitions interpolate by time/duration. For example,
     * 0_to_90 at halfway gives 45, and 45_to_flip_45 rises from 45 at the ends to 90 at the
     * midpoint. Unmatched names give 0.
     */
    private fun getAngleForSuffix(anim: String, suffix: String, time: Float, duration: Float): Int {
        return when {
            anim.endsWith("/45$suffix") || anim.endsWith("/diagonal_walk_45$suffix") -> 45
            anim.endsWith("/90$suffix") -> 90
            anim.endsWith("/from_45$suffix") || anim.endsWith("/diagonal_walk_from_45$suffix") -> -45
            anim.endsWith("/from_90$suffix") -> -90
            anim.endsWith("/0_to_45$suffix") -> (time / duration * 45f).toInt()
            anim.endsWith("/0_to_from_45$suffix") -> -(time / duration * 45f).toInt()
            anim.endsWith("/45_to_0$suffix") -> ((1f - time / duration) * 45).toInt()
            anim.endsWith("/from_45_to_0$suffix") -> -((1f - time / duration) * 45).toInt()
            anim.endsWith("/0_to_90$suffix") -> (time / duration * 90).toInt()
            anim.endsWith("/0_to_from_90$suffix") -> -(time / duration * 90).toInt()
            anim.endsWith("/90_to_0$suffix") -> ((1f - time / duration) * 90).toInt()
            anim.endsWith("/from_90_to_0$suffix") -> -((1f - time / duration) * 90).toInt()
            anim.endsWith("/45_to_90$suffix") -> (time / duration * 45).toInt() + 45
            anim.endsWith("/from_45_to_from_90$suffix") -> -45 - (time / duration * 45).toInt()
            anim.endsWith("/90_to_45$suffix") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_from_45$suffix") -> (time / duration * 45).toInt() - 90
            anim.endsWith("/45_to_flip_45$suffix") -> (90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/from_45_to_flip_from_45$suffix") -> -(90f - abs(time / duration - 0.5f) * 2f * 45f).toInt()
            anim.endsWith("/90_to_flip_45$suffix") -> 90 - (time / duration * 45).toInt()
            anim.endsWith("/from_90_to_flip_from_45$suffix") -> (time / duration * 45).toInt() - 90
            else -> 0
        }
    }

    /**
     * Must be called before a type 4 item is attached.
     */
    fun setCarrySlot(slotName: String, boneName: String) {
        carrySlotName = slotName
        carryBoneName = boneName
    }

    /**
     * Folder suffix for the current facing. 45 and 135 share 45, 225 and 315 share from_45, and
     * unlisted angles such as 180 fall back to 0.
     */
    val actualDirectionSuffix: String
        get() = when (direction2()) {
            0 -> "0"
            45, 135 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            else -> "0"
        }

    /**
     * Hand-track folder for a body clip; any walk/X becomes tracks/hand/X/, so walk/45_to_90 gives
     * tracks/hand/45_to_90/. null means no hand folder, which doTrackComplete uses when comparing
     * folders.
     */
    fun getHandTrackPath(baseAnim: String): String? {
        return when (baseAnim) {
            "home_in/direct" -> "tracks/hand/home_in_direct/"
            "home_in/scene" -> "tracks/hand/home_in_scene/"
            "rotation/0" -> "tracks/hand/rotation/"
            "rotation/from_45" -> "tracks/hand/rotation_from_45/"
            "rotation/45" -> "tracks/hand/rotation_45/"
            else -> {
                if (baseAnim.startsWith("walk/")) "tracks/hand/" + baseAnim.substringAfter("walk/") + "/" else null
            }
        }
    }

    /**
     * Preloads only the step sound set for the season current at this call.
     */
    override fun initSlots() {
        super.initSlots()
        updateHatVisibility()
        val sounds = if (getContext().getModel().season == "winter") {
            VillageArena.snowStepSounds
        } else {
            VillageArena.grassStepSounds
        }
        for (soundName in sounds) {
            villageArena.soundManager.get(soundName).load()
        }
    }

    /**
     * Skin changes made before loading are not lost, because onSpineLoaded calls this again.
     */
    protected fun applySkinsIfReady() {
        if (isLoaded && !isDisposed) {
            applySkins()
        }
    }

    /**
     * Maps the track 0 angle to an idle pose: 60 and above gives idle/90, 20 to 59 idle/45, -20 to
     * 19 idle/0, -60 to -21 idle/from_45, and lower values idle/from_90. With no track 0 the
     * result is idle/0, and an angle of 30 picks idle/45.
     */
    fun getIdleAnimation(): String {
        val track0 = spineObject.state.getCurrent(0) ?: return "idle/0"
        val angle = getTrackAngle(track0)
        if (angle >= 60) return "idle/90"
        if (angle >= 20) return "idle/45"
        if (angle >= -20) return "idle/0"
        if (angle >= -60) return "idle/from_45"
        return "idle/from_90"
    }

    /**
     * Acts only on track 0 under a BackgroundTask. A head cycle restarts only when track 3 is
     * empty or the hand folders of trackName and data.name differ, so the head is not restarted on
     * every loop. Clips without head support clear tracks 3 and 4.
     */
    override fun doTrackComplete(trackIndex: Int, data: ActivityParams, entry: SpineTrackEntry?) {
        val script = getCurrentScript() as? BackgroundTask
        if (script != null) {
            val trackName = getTrackName(trackIndex)
            val track0 = getTrack(0)
            if (trackIndex == 0) {
                if (track0 != null && script.supportsHeadTracks(data.name)) {
                    val handPath = getHandTrackPath(trackName)
                    val nextHandPath = getHandTrackPath(data.name)
                    if (getTrackName(3).isEmpty() || handPath != null && nextHandPath != null && nextHandPath != handPath) {
                        when (headVariation) {
                            HeadVariation.NONE, HeadVariation.TARGET -> {}
                            HeadVariation.RANDOM -> playHeadAnimation(true)
                            HeadVariation.RANDOM_FORWARD -> playHandAnimationForward()
                        }
                    }
                } else {
                    script.getTrackQueue().clearTrack(3, 0.08f)
                    script.getTrackQueue().clearTrack(4, 0.08f)
                }
            }
        }
    }

    protected val villageLandscape: VillageLandscape
        get() = getLandscape() as VillageLandscape

    /**
     * Binds the script to this actor. If the script has a target, a ServerRequestFactory with the
     * same action mask is built from that target and run in its place.
     */
    fun goThenRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null) {
        var scriptToRun = script
        scriptToRun.actor = this
        val visitAction = scriptToRun.target
        if (visitAction != null) {
            val visitScript = ServerRequestFactory(visitAction)
            visitScript.actionMask = scriptToRun.actionMask
            scriptToRun = visitScript
        }
        runScript(scriptToRun, callback)
    }

    /**
     * Records the item first, copying the pivot, so a later direction change can re-attach it.
     * That re-attachment passes no actor and uses the default width, height, offset and z
     * fraction.
     */
    fun addCarryItem(
        carryDirection: Int,
        carryType: Int,
        itemName: String,
        actor: Actor?,
        width: Float,
        height: Float,
        pivot: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        zOrderFraction: Float = 0f,
        scale: Float = 0f,
    ) {
        this.carryDirection = carryDirection
        this.carryItem = CarryItem(itemName, carryType, pivot.copy(), scale)
        attachCarryItem(carryDirection, carryType, itemName, actor, width, height, pivot, startOffset, zOrderFraction, scale)
    }

    fun hasCarryItem(): Boolean {
        return carryItem != null || carryDirection != 0
    }

    /**
     * Turns a world distance into a world offset along a screen direction. It measures how many
     * screen pixels the distance spans along world X and world Z here, moves the screen point by
     * the direction vector scaled by those spans, and projects the result back. The x part uses
     * the Z span for vertical directions and the X span otherwise; the y part always uses the Z
     * span.
     */
    fun getOffsetInDirection(dir: Int, distance: Float): Vector2 {
        val projector = requireProjector()
        val dirVector = DirectionHelper.getDirectionVector(dir)
        val worldPositionXZ = Vector2(worldX, worldZ)
        val screenPosition = projector.toScreen(worldPositionXZ)
        val dx = projector.toScreen(worldPositionXZ.plus(Vector2(distance, 0f))).coords[0] - screenPosition.coords[0]
        val dz = projector.toScreen(worldPositionXZ.plus(Vector2(0f, distance))).coords[1] - screenPosition.coords[1]
        val length = if (DirectionHelper.isVertical(dir)) dz else dx
        return projector.toWorld(
            Vector2(
                screenPosition.coords[0] + abs(length) * dirVector.coords[0],
                screenPosition.coords[1] + abs(dz) * dirVector.coords[1],
            )
        ).minus(worldPositionXZ)
    }

    /**
     * Tries the bare name, then the _left, _right, _start and _end variants, and keeps the first
     * nonzero angle. A clip whose real angle is 0 falls through all five and still returns 0.
     */
    override fun getAngleByAnimation(anim: String, time: Float, duration: Float): Int {
        var angle = getAngleForSuffix(anim, "", time, duration)
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_left", time, duration)
        }
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_right", time, duration)
        }
        if (angle == 0) {
            angle = getAngleForSuffix(anim, "_start", time, duration)
        }
        if (angle == 0) {
            return getAngleForSuffix(anim, "_end", time, duration)
        }
        return angle
    }

    fun isLandscapePlaying(): Boolean {
        return arena.isPlay()
    }

    /**
     * Places the actor at door 2, facing direction 2, and hides it.
     */
    fun placeAtEntrance() {
        setWorldPositionXZ(nav.getNode(2).position)
        direction = 2
        isVisible = false
    }

    private fun attachCarryItemIfSet() {
        val item = carryItem ?: return
        attachCarryItem(carryDirection, item.type, item.name, pivot = item.pivot, scale = item.scale)
    }

    /**
     * Cycles through the default skins, wrapping after the last one; with three names the index
     * goes 1, 2, 0.
     */
    fun switchToNextSkin() {
        skinIndex++
        val skinNames = getDefaultSkinNames()
        skinIndex %= skinNames.size
        skin = skinNames[skinIndex]
    }

    override fun doExited() {
        reset()
    }

    /**
     * Subscribes to moment and culture changes, then runs onWeatherChange once so the skin matches
     * the current state. doStageRemoved removes the same handlers.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        getContext().onChange.add(::onWeatherChange)
        getContext().culture.onChange.add(::onCultureChange)
        onWeatherChange()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        getContext().onChange.remove(::onWeatherChange)
        getContext().culture.onChange.remove(::onCultureChange)
    }

    /**
     * Reports the actor's name only for Grandpa and GrandmaActor; any other human reports null.
     */
    override fun doTap(e: InteractionEvent) {
        if (!villageArena.isTapEnabled) return
        val actorName = if (this is Grandpa || this is GrandmaActor) name else null
        getContext().onHumanTap(actorName)
    }

    /**
     * Waits for the running script to stop, then stops it, resets the new script and starts it
     * through goThenRun.
     */
    fun cleanRun(script: ScriptArenaActor, callback: ((Script) -> Unit)? = null) {
        script.actor = this
        afterScriptStop {
            stopScript()
            script.reset()
            goThenRun(script, callback)
        }
    }

    override fun setDirection(value: Int) {
        // Writes of the same value are ignored, which avoids a needless detach and re-attach.
        // On a real change the item moves to the slot for the new facing.
        if (getDirection() == value) return
        super.setDirection(value)
        detachCarryItem()
        attachCarryItemIfSet()
    }

    protected fun resolveSkinName(): String {
        // The base skin is clothSkin, or the subclass default when clothSkin is null.
        val skinName = getBaseSkinName()
        // weather dependent skin, only for the allowed base skins
        if ((getContext().weather?.precipitation ?: "no") != "no" && overrideSkin != null && skinName in allowedSkins) {
            return checkNotNull(overrideSkin)
        }
        return skinName
    }

    /**
     * Slots are cleared for any name, but the carry state is reset only when the name matches the
     * recorded item.
     */
    fun removeCarryItem(itemName: String) {
        removeCarryItemSlots(itemName)
        if (carryItem?.name == itemName) {
            carryItem = null
            carryDirection = 0
        }
    }

    /**
     * Clears the slots but keeps carryItem, so attachCarryItemIfSet can put the item back.
     */
    fun detachCarryItem() {
        val item = carryItem
        if (item != null) {
            removeCarryItemSlots(item.name)
        }
    }

    /**
     * Turns the actor around, then runs lambda. It prefers a flip clip in the requested direction,
     * then one in the opposite direction, both played by the owning BackgroundTask. If neither
     * exists or canFlip is false, direction is flipped instantly. A current script is required.
     */
    fun flipThen(forward: Boolean, nextAnim: String, lambda: () -> Unit) {
        val script = checkNotNull(getCurrentScript())
        if (canFlip()) {
            val humanScript = findHumanScript(script)
            val flipAnim = humanScript.getFlipAnimation(getFirstTrackName(), forward)
            if (flipAnim != null && spineObject.state.hasAnimation(flipAnim)) {
                humanScript.playFlip(flipAnim, nextAnim, forward) { lambda() }
                return
            }
            val reverseFlipAnim = humanScript.getFlipAnimation(getFirstTrackName(), !forward)
            if (reverseFlipAnim != null && spineObject.state.hasAnimation(reverseFlipAnim)) {
                humanScript.playFlip(reverseFlipAnim, nextAnim, !forward) { lambda() }
                return
            }
            // For an instant flip, the warning is skipped when track 0 ends in 90.
            if (!getTrackName(0).endsWith("90")) {
                severe("=== $name: no way to flip from \"${getFirstTrackName()}\" to \"$nextAnim\". Animation can look weird")
            }
            direction = Direction.flip(direction)
            lambda()
            return
        }
        severe("=== $name: no way to flip from \"${getFirstTrackName()}\" to \"$nextAnim\". Animation can look weird")
        direction = Direction.flip(direction)
        lambda()
    }

    /**
     * Builds a composite of the resolved base skin plus the optional extra skin, after
     * setSkinName(null). Both skins must exist in the skeleton, or checkNotNull throws.
     */
    open fun applySkins() {
        if (isDisposed) return
        val spineSkeleton = spineObject.skeleton
        skin = null
        val skin = CppSpineCompositeSkin("current")
        skin.addSkin(checkNotNull(spineSkeleton.findSkin(resolveSkinName())))
        val extraSkinName = extraSkin
        if (extraSkinName != null) {
            skin.addSkin(checkNotNull(spineSkeleton.findSkin(extraSkinName)))
        }
        setCompositeSkin(skin)
    }

    /**
     * Called with the elapsed delta while a BackgroundTask runs. When the countdown expires,
     * setHeadVariation resets to RANDOM, clears target and sets the interval to Int.MAX_VALUE, so
     * target tracking stops after one interval. While a target is set, track 4 plays head_left or
     * head_right from the body's head folder.
     */
    fun updateHeadTracking(delta: Int) {
        val script = getCurrentScript() as? BackgroundTask
        if (script != null) {
            remainingTime -= delta
            if (remainingTime <= 0) {
                setHeadVariation(HeadVariation.RANDOM)
                playHeadAnimation(true)
            }
            val target = target
            if (target != null) {
                val headPathBase = getTrackPath(getFirstTrackName()) ?: "tracks/head2/0/"
                val firstTrackAngle = script.getSpineActor().getDirectionalAngle(getFirstTrackName()).toFloat()
                // A body angle of zero is replaced by 30 degrees.
                val trackAngle = if (abs(firstTrackAngle) < 0.000001f) 30f else firstTrackAngle
                // The head point is the position offset by 50 along Z, then projected to the
                // screen.
                val headPoint = script.toScreen(script.getPositionXZ().plus(Vector2(0f, 50f)))
                val dp = script.toScreen(Vector2(target.worldX, target.worldZ)).minus(headPoint).normalize()
                // Mirrors x for the flipped facing, so the angle is measured relative to the body.
                dp.coords[0] = dp.coords[0] * Direction.sign(direction)
                // angle to the target relative to the body, in degrees
                val phaseF = min(max((atan2(dp.coords[1], dp.coords[0]) * 57.29578f - trackAngle) / 45f, -1f), 1f)
                // phaseF is clamped to -1..1. With a body angle of 30 and the target at 52.5
                // degrees it is 0.5, giving head_left at half alpha; 0 or below gives head_right.
                val phase = if (phaseF > 0f) 0 else 1
                val headAnimation = headPathBase + arrayOf("head_left", "head_right")[phase]
                // The clip is queued only when its name changes, so it is not restarted each
                // update, but alpha is set on every call.
                if (getTrackName(4) != headAnimation) {
                    script.getTrackQueue().add(4, ActivityParams(headAnimation, false, false, false, 0f, Float.NaN, doSnapToEnd = false))
                }
                getTrack(4)?.alpha = abs(phaseF)
            }
        }
    }

    protected open fun cleanRunDefault() {}

    /**
     * Flips facing without a transition clip. Track 0's frame is shifted by mirrorShift, and track
     * 1 is rebuilt from the walk name and carry suffix so the hands match the new side. Requires a
     * current track 0 with a name.
     */
    fun flipInPlace() {
        direction = Direction.flip(direction)
        val current = checkNotNull(spineObject.state.getCurrent(0))
        current.frame = getFrameIndex(current, mirrorShift)
        val animationName = checkNotNull(current.animationName)
        val walkName = animationName.substringAfterLast("/")
        clearTrack(1)
        val entry = addTrackAnimation(1, "tracks/hand/$walkName/$handCarryAnimationSuffix")
        entry.frame = getFrameIndex(entry, mirrorShift)
    }

    /**
     * Half the scale times the clip's length at the script's time scale times animDuration,
     * boosted by 1.35 under inertia. For example, scale 2, a 1 s clip at time scale 1 and
     * animDuration 0.5 give 0.5, or 0.675 with inertia. Returns 0 without a BackgroundTask and
     * throws when the clip has no length.
     */
    protected fun getStepDistance(animName: String, scale: Float, animDuration: Float): Float {
        val script = getCurrentScript() as? BackgroundTask ?: return 0f
        val scale3d = scale * 0.5f
        val origAnimDuration = spineObject.state.getAnimationDuration(animName) * script.getTimeScale(0, animName)
        if (!(origAnimDuration > 0.000001f)) {
            error("probably animation $animName not found, skeleton=${spineObject.atlasSkeletonsHash}, loaded=${spineObject.isLoaded}")
        }
        val distance = scale3d * origAnimDuration * animDuration
        return when (script.getWalkParams().inertiaMode) {
            SpineActor.InertiaMode.INERTIA -> distance * 1.35f
            SpineActor.InertiaMode.NO_INERTIA -> distance
        }
    }

    /**
     * Picks the turn side from track 0's name and loop progress. Straight walks and _to_
     * transitions use side 1 in the first 30 and last 40 percent of the loop and side 2 in
     * between, and transitions ending in right swap the two. Start clips and home_out/default
     * force 1, other clips use defaultLayer, and with no track 0 the default layer goes straight
     * to the walk target.
     */
    override fun updateTurnFlags() {
        val base = getFirstTrackName()
        val track0 = getTrack(0)
        if (track0 == null) {
            setTurnFlagsFromTarget(getWalkTargetDirection(defaultLayer))
            return
        }
        // Taking the result modulo 1 keeps progress within a single loop, so 2.5 loops gives 0.5.
        val progress = track0.trackTime / track0.trackDuration % 1f
        val isTransition = "_to_" in base
        val end = base.substringAfterLast("_")
        val isStraightWalk = base in arrayOf(
            gaitAnimation("default"),
            gaitAnimation("0"),
            gaitAnimation("45"),
            gaitAnimation("90"),
            gaitAnimation("from_45"),
            gaitAnimation("from_90"),
        )
        val isStart = base.endsWith("start")
        var turnDirection = defaultLayer
        if (isStraightWalk || isTransition) {
            val progress2 = progress.toDouble()
            val side = if (progress2 < 0.3 || !(progress2 < 0.6)) 1 else 2
            turnDirection = if (isTransition && end == "right") Direction.flip(side) else side
        } else if (isStart) {
            turnDirection = 1
        }
        if (base == "home_out/default") {
            turnDirection = 1
        }
        setTurnFlagsFromTarget(getWalkTargetDirection(if (turnDirection != 0) turnDirection else 1))
    }

    // hand animation

    val handCarryAnimationSuffix: String
        get() {
            // Empty carry gives default, and type 3 gives hand_carry. Types 1 and 2 give
            // hand_carry or hand_lowered plus the name of the side after flipping for facing. Any
            // other type throws.
            if (!hasCarryItem()) return "default"
            val item = checkNotNull(carryItem)
            val type = item.type
            if (type == 3) return "hand_carry"
            val carryName = when (type) {
                1 -> "hand_carry"
                2 -> "hand_lowered"
                else -> throw IllegalStateException("carry type=$type is unexpected")
            }
            val dir = if (direction == 1) carryDirection else Direction.flip(carryDirection)
            return "${carryName}_${Direction.toName(dir)}"
        }

    /**
     * Walk start and end clips get the eased speed curves. Any walk/ clip ending in _end counts as
     * an end clip, and everything else uses the base behaviour.
     */
    override fun getSpeedForAnimation(trackName: String, trackDuration: Float): Float {
        return when (trackName) {
            "walk/start" -> easeWalkStart(trackDuration)
            "walk/end", "walk/end_right", "walk/end_left" -> easeWalkEnd(trackDuration)
            else -> if ("walk/" in trackName && trackName.endsWith("_end")) {
                easeWalkEnd(trackDuration)
            } else {
                super.getSpeedForAnimation(trackName, trackDuration)
            }
        }
    }

    /**
     * Offsets the screen position by 100 in the facing direction, projects it back to world space
     * and normalises the difference, so facing follows the projection.
     */
    override fun getFacingVector(): Vector2 {
        val projector = requireProjector()
        val dp = DirectionHelper.getDirectionVector(direction2())
        return projector.toWorld(Vector2(x, y).plus(dp.times(100f))).minus(Vector2(worldX, worldZ)).normalize()
    }

    /**
     * Applies any skins set before loading, then starts the idle pose matching the current angle.
     */
    override fun onSpineLoaded() {
        super.onSpineLoaded()
        applySkinsIfReady()
        playAnimation(getIdleAnimation())
    }

    val villageArena: VillageArena
        get() = arena as VillageArena

    /**
     * handCarryLeft is the pose for most clips, and carryLowered is used only by rotation clips.
     * Home and bench clips map to fixed folders, and neutral hand clips map to tracks/hand/0/.
     * Other clips go through getHandTrackPath and return an empty string when it gives null, which
     * WalkAnimationListener treats as emptying track 1.
     */
    open fun getAnimWalkHandPath(animWalk: String): String {
        val carryType = carryItem?.type
        val handCarryLeft = if (!hasCarryItem()) {
            "default"
        } else when (carryType) {
            1 -> if (direction == 1) "hand_carry_left" else "hand_carry_right"
            3 -> if (direction == 1) "hand_carry" else ""
            else -> if (direction == 1) "hand_lowered_left" else "hand_lowered_right"
        }
        val carryLowered = if (!hasCarryItem()) {
            "default"
        } else when (carryType) {
            1 -> if (direction == 1) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            3 -> if (direction == 1) "hand_carry" else ""
            else -> if (direction == 1) "hand_lowered_left" else "hand_lowered_right"
        }

        // Both names are empty only for a type 3 item when direction is not 1.
        if (handCarryLeft.isEmpty() && carryLowered.isEmpty()) return ""

        return when (animWalk) {
            "bench/bench_sit" -> "tracks/hand/0/$handCarryLeft"
            "home_in/default" -> "tracks/hand/home_in/$handCarryLeft"
            "home_out/default" -> "tracks/hand/home_out/$handCarryLeft"
            "home_in/scene" -> "tracks/hand/home_in_scene/$handCarryLeft"
            "home_in/direct", "home_in" -> "tracks/hand/home_in_direct/$handCarryLeft"
            HeadNames.neutralHandAnimations[0],
            HeadNames.neutralHandAnimations[1],
            HeadNames.neutralHandAnimations[2] -> "tracks/hand/0/$handCarryLeft"
            // This clip always uses the right-hand carry pose, whatever the carry state.
            CarryNames.animations[1] -> "tracks/hand/home_out/hand_carry_right"
            "rotation/0" -> "tracks/hand/rotation/$carryLowered"
            "rotation/45" -> "tracks/hand/rotation_45/$carryLowered"
            "rotation/from_45" -> "tracks/hand/rotation_from_45/$carryLowered"
            else -> {
                val handTrackPath = getHandTrackPath(animWalk) ?: return ""
                handTrackPath + handCarryLeft
            }
        }
    }

    /**
     * Clears the skeleton and cloth skin after the base reset, so the next assignment starts from
     * null.
     */
    override fun reset() {
        super.reset()
        skeleton = null
        clothSkin = null
    }

    /** The level the human is on now (road, backyard ...); UNDEF when none. */
    private var locationId = Spot.SpotKind.UNDEF

    fun setLocationId(value: Spot.SpotKind) {
        locationId = value
    }

    fun currentLocationId(): Spot.SpotKind = locationId

    /** Dresses the human in the cloth skin [name] (swimwear, skates, sportswear). */
    fun setOutfit(name: String) {
        clothSkin = name
    }

    private var walkAnimation: SpineAnimation? = null
    private var place = Spot.SpotKind.UNDEF

    /** The level the human stands on. */
    fun getPlace(): Spot.SpotKind = place

    /** Puts the human onto the level [kind] (its depth). */
    fun setSpotKind(kind: Spot.SpotKind) {
        place = kind
        setLevel(kind)
    }

    /** The top speed of a ride (0: none). */
    private var maxSpeed = 0f

    fun setMaxSpeed(value: Float) {
        maxSpeed = value
    }

    /** The vehicle the human rides (the bike), worn as the extra skin of that name; null: on foot. */
    fun setVehicle(value: String?) {
        extraSkin = value
    }

    fun isOnBike(): Boolean = extraSkin == "bike"

    fun mountBike() = setVehicle("bike")

    /** Rides on in the current (ride) gait: its clip loops, at its speed up to the top speed. */
    fun startRide() {
        val speed = getGaitSpeed()
        currentSpeed = if (maxSpeed > 0f) min(speed, maxSpeed) else speed
        startAnimation(0, gaitName, true)
    }

    /** Gets off the vehicle and walks again. */
    fun stopRide() {
        setVehicle(null)
        gaitName = "walk"
    }

    private var resourceName: String? = null

    /**
     * The resource (skin) an outfit of hers needs, such as "ski"; load puts it on as her extra
     * skin. Clearing it takes off what was loaded from it: the skin and the walk that goes with it.
     */
    fun setResourceName(name: String?) {
        resourceName = name
        if (name == null) {
            extraSkin = null
            walkAnimation = null
        }
    }

    override fun load(): rs.core.task.BackgroundTask {
        extraSkin = resourceName
        return super.load()
    }

    /** Her skins follow her clothes by themselves once her skeleton is loaded. */
    fun isWardrobeDynamic(): Boolean = isLoaded

    fun loadWardrobe() {
        applySkinsIfReady()
    }

    /** The clip set she walks with in place of her gait (skis), or null. */
    fun getWalkAnimation(): SpineAnimation? = walkAnimation

    fun setWalkAnimation(value: SpineAnimation?) {
        walkAnimation = value
    }

    /** Back to the default clothes, without an extra skin. */
    fun clearSkins() {
        clothSkin = null
        extraSkin = null
    }

    /**
     * Replaces the target and the countdown together. Omitting them clears the target and sets an
     * interval that practically never runs out.
     */
    fun setHeadVariation(value: HeadVariation, target: Actor? = null, interval: Int = Int.MAX_VALUE) {
        headVariation = value
        this.target = target
        this.remainingTime = interval
    }

    protected abstract fun getDefaultSkinNames(): List<String>

    abstract fun getHandAnimations(direction: Int): Pair<String, String>

    /**
     * These bounds feed MathConstants.ease in the walk start and end speed curves.
     */
    abstract fun getWalkStartMin(): Float

    abstract fun getWalkEndMin(): Float

    abstract fun getWalkEndMax(): Float

    abstract fun getScriptParams(): BackgroundTask.Params

    protected abstract fun getDefaultClothSkin(): String

    /**
     * What addCarryItem records so attachCarryItemIfSet can re-attach the item after a flip. pivot
     * is a copy, and scale serves as the base rotation.
     */
    class CarryItem(
        val name: String,
        val type: Int,
        val pivot: Vector2,
        val scale: Float,
    )

    companion object {
        private val defaultScales = arrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)
    }

    /**
     * Hooks each walk clip: it routes step events from track 5 to onStepEvent and sets hand track
     * 1 to match the walk and carry state. When the walk finishes while idle, track 1 is removed.
     */
    private class WalkAnimationListener(private val human: AbstractHuman) : Animations.Listener() {
        override fun onFinish() {
            if (human.isIdle) {
                human.clearTrack(1)
            }
        }

        override fun onWalk(command: Command, walkTrack: SpineTrackEntry, runCount: Int) {
            // The assignment replaces any listener already set on this track entry.
            walkTrack.listener = { _, trackIndex, _, eventName ->
                // step events come from the walk track
                if (trackIndex == 5) {
                    when (eventName) {
                        "step" -> human.onStepEvent(0)
                        "step_left" -> human.onStepEvent(1)
                        "step_right" -> human.onStepEvent(2)
                    }
                }
            }
            val animName = checkNotNull(walkTrack.animationName)
            val handPath = human.getAnimWalkHandPath(animName)
            // An empty path sets track 1 empty with a 0.2 mix instead.
            if (handPath != "") {
                human.addTrackAnimation(1, handPath, reverse = false)
            } else {
                human.stopAnimation(1, 0.2f)
            }
            // While idle, the carry-pose clip for this walk name is added on track 1 from time 0,
            // and its frame is then shifted by mirrorShift.
            if (human.isIdle) {
                val walkName = animName.substringAfterLast("/")
                val handCarryTrack = human.addTrackAnimation(
                    1,
                    "tracks/hand/$walkName/${human.handCarryAnimationSuffix}",
                    true,
                    trackTime = 0f,
                )
                handCarryTrack.frame = human.getFrameIndex(handCarryTrack, human.mirrorShift)
            }
        }
    }

    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET,
    }

    /**
     * Registers the walk listener for its human at construction, so every animation built from it
     * gets step sounds and hand tracks.
     */
    open class HumanBehavior(private val human: AbstractHuman, name: String) : AnimationBuilder(name) {
        init {
            addListener(WalkAnimationListener(human))
        }
    }
}
