/*
 * Runs the dog on an arena: it sets up its Spine skeleton, walk and run gaits and their
 * transitions, picks a weather-dependent skin, and keeps a DogScript running. Animation is
 * layered: track 0 carries the body, and onTrackStarted and HeadStickListener put tail clips on
 * track 1 and head clips on track 2 based on happy, stickSlotAlpha and the current body clip.
 * getAnimationSpeed and getAnimationLength shape ground speed over a clip's progress. The bone
 * location and mouth item persist through landscapeInfo, and the skin is refreshed on weather
 * changes between doStageAdded and doStageRemoved.
 */
package app.dog.scene

import actions.WalkAction
import app.pose.ActorPose
import actors.BaseActor
import arena.script.ActivityResult
import arena.script.Arena
import spot.Spot.SpotKind
import arena.script.ScriptArenaActor
import color.ColorTransforms
import command.Command
import walk.Gait.GaitHandler
import walk.Gait as AnimationBuilder
import walk.GaitTransition as AnimationTransition
import geom.Vector2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import math.MathConstants
import rs.core.MpLogger
import rs.core.json.JsonUtils
import rs.core.severe
import rs.lib.mp.spine.CppSpineCompositeSkin
import rs.lib.mp.spine.SpineTrackEntry
import app.script.Script
import arena.command.ScriptCommand
import app.spine.ActivityParams
import app.spine.LegSelector
import util.Clock
import rs.core.event.Event
import app.util.AnimationNames
import app.bench.BenchController
import app.level.Human
import delegates.Delegation
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.LinkedHashMap
import kotlin.math.pow
import kotlin.random.Random

class DogActor(arena: Arena) : BaseActor(arena) {

	/**
	 * Setting this writes the raw value as the Stick-stick slot alpha; other code treats anything
	 * above 0.5 as the stick being held.
	 */
	var stickSlotAlpha by Delegation.observable(0f) { setStickAlpha(it) }
	/**
	 * Unlike stickSlotAlpha, this shows or hides the same slot fully, as alpha 1 or 0.
	 */
	private var isStickSlotVisible by Delegation.observable(true) { setStickVisible(it) }
	var isMouthSlotVisible by Delegation.observable(true) { v -> setMouthVisible(v) }
	/**
	 * Every assignment is written to landscapeInfo under "bone", so the location outlives the
	 * actor; loadBoneState reads it back.
	 */
	var boneLocation by Delegation.observable<BoneLocation?>(null) { applyBoneAttribute(it) }

	var elapsedTime = 0L
	var happy: Boolean = false
	var digging: Boolean = false
	var boneAttached: Boolean = false
	var headTrackEnabled: Boolean = true
	var mouthItem: BoneType = BoneType.NONE
	val soundEffects = UfoBoneProp(this.arena)
	val trackEffects = MeatProp(this.arena)
	var extraSkins: Array<String> = emptyArray()
	private var currentSkin: String = ""

	/**
	 * Runs once at construction, before setupAnimations builds the gaits that use these defaults.
	 */
	init {
		setLoopAnimation("walk/default")
		setName("dog")
		currentAnimation = "dog"
		defaultPrefix = "dog"
		gaitAliases = arrayOf("dog.skel")
		facing = 2
		scale = 0.09374999f
		pivotVisible = true
		fallbackScale = 100f
		setDirectionLocked(true)
	}

	private val dogScript: ScriptArenaActor?
		get() = getScript() as? ScriptArenaActor

	private fun setMouthVisible(value: Boolean) {
		spineObject.setSlotAlpha("mouth", if (value) 1f else 0f)
	}

	private fun setStickVisible(value: Boolean) {
		spineObject.setSlotAlpha("Stick-stick", if (value) 1f else 0f)
	}

	private fun setStickAlpha(value: Float) {
		spineObject.setSlotAlpha("Stick-stick", value)
	}

	/**
	 * Returns false when there is no ScriptArenaActor script; otherwise the script's ACCEPT answer
	 * decides.
	 */
	override fun acceptRequest(request: String): Boolean {
		val script = getScript() as? ScriptArenaActor ?: return false
		return script.resolveActivity(request) == ActivityResult.ACCEPT
	}


	/**
	 * Makes the mouth slot visible again, picks the attachment for mouthItem, then re-runs
	 * updateSkin so the composite skin is rebuilt with the new attachment.
	 */
	override fun updateMouthAttachment() {
		isMouthSlotVisible = true
		when (mouthItem) {
			BoneType.BONE -> spineObject.setAttachment("mouth", "bone_1")
			BoneType.SAUSAGE -> spineObject.setAttachment("mouth", "sosiska")
			BoneType.NONE -> spineObject.setAttachment("mouth", "")
		}
		updateSkin()
	}

	override fun setupAnimations() {
		// Chest and skull event markers are added only while the actor is not active.
		if (!isActive) {
			val sd = spineObject.stateData
			sd.addEvent("scene/digs/chest", 557, "chest_find")
			sd.addEvent("scene/digs/chest", 900, "chest_key")
			sd.addEvent("scene/digs/chest", 927, "chest_open")
			sd.addEvent("scene/digs/chest", 1417, "chest_close")
			sd.addEvent("scene/digs/chest", 1457, "chest_hide")
			sd.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
			sd.addEvent("scene/digs/dino_scull", 790, "bark")
		}
		val spot = spot
		spineObject.setSlotColorTransform("Shadow", ColorTransforms.fromColor(spot.color))
		run {
			val walkTrack = AnimationTrack("walk")
			walkTrack.setEventHandler(HeadStickListener())
			walkTrack.setLooping(true)
			// Both speed bounds are scaled by getMotionScale, so one scale change resizes the walk
			// and run speeds together.
			walkTrack.minSpeed = LegSelector(181.2f * getMotionScale(), 175f * getMotionScale())
			walkTrack.maxSpeed = LegSelector(162f * getMotionScale(), 144.6f * getMotionScale())
			walkGait = walkTrack
		}

		run {
			val runTrack = AnimationTrack("run")
			runTrack.setEventHandler(RunEndListener())
			runTrack.setSpeedScale(6.7f)
			runTrack.minSpeed = LegSelector(1362.4f * getMotionScale())
			runTrack.maxSpeed = LegSelector(2449f * getMotionScale())
			runTrack.setLooping(false)
			runGait = runTrack
		}

		// Keys are (from, to) gait pairs; each transition carries a scaled value and the clip that
		// bridges the two gaits.
		gaitTransitions2 = mapOf(
			Pair("run", "walk") to AnimationTransition(2958.4f * getMotionScale(), "run/to_walk"),
			Pair("walk", "run") to AnimationTransition(2221.5f * getMotionScale(), "run/from_walk"),
		)
	}

	/** It starts on the village's ground, the grass strip above the road. */
	override fun onInit() {
		super.onInit()
		levelId = SpotKind.ABOVE_ROAD
	}

	/** The old person whose bench seat is nearer the dog: the one it comes to for petting. */
	fun getHumanType(): Human = BenchController.positions().minBy { kotlin.math.abs(worldX - it.value) }.key

	/**
	 * Defers until the actor is ready, then starts a fresh DogScript already put into idle.
	 */
	fun scheduleBoneScript() {
		runWhenReady { actor ->
			val script = DogScript()
			script.resumeIdle()
			runScript(script)
		}
	}


	private fun onWeatherChange(e: Event) {
		if (!isLoaded) return
		updateSkin()
	}


	/**
	 * Chooses a skin from the temperature: with threshold -15, a reading of -20 is below it, so a
	 * cold moment gives "sweater"; NaN or any reading at or above the threshold gives "grey".
	 */
	private fun updateSkin() {
		val skin = run {
			val value = getContext().getTemperature()
			val threshold: Float = if (MpLogger.rd) -5f else -15f
			when {
				value.isNaN() || value >= threshold -> "grey"
				getContext().getModel().moment.isCold -> "sweater"
				else -> "telogreika_black"
			}
		}
		// An unchanged choice returns early, so repeated weather events don't rebuild the skin.
		if (this.currentSkin == skin) return

		this.currentSkin = skin

		check(!spineObject.isDisposed)
		spineObject.skeleton.setSkin(currentSkin)
		val skeleton = this.spineObject.skeleton
		// The composite stacks the seasonal dirt skin and the chosen base skin; a missing dirt
		// skin is logged and then fails checkNotNull.
		val compositeSkin = CppSpineCompositeSkin("current")
		val dirtSkin = skeleton.findSkin(
			if (getContext().getModel().season == "winter") "dirt/snow" else "dirt/summer"
		)
		if (dirtSkin == null) severe("dirtSkin is null")
		compositeSkin.addSkin(checkNotNull(dirtSkin))
		compositeSkin.addSkin(checkNotNull(skeleton.findSkin(currentSkin)))
		check(!spineObject.isDisposed)
		skeleton.setSkin(compositeSkin)

		setCompositeSkin(compositeSkin)
	}

	private fun applyBoneAttribute(spot: BoneLocation?) {
		landscapeInfo.setAttribute("bone", spot?.toJson())
	}

	/**
	 * Throws if currentScript is not a ScriptArenaActor; returns 0 when the running command isn't
	 * a WalkAction, otherwise the distance of a found WalkAction or of the current one.
	 */
	private val weatherValue: Float
		get() {
			val script = getCurrentScript() as ScriptArenaActor
			val walkAction = script.processor.getCurrent() as? WalkAction ?: return 0f
			val found = script.processor.findCommand<WalkAction>(WalkAction::class)
			return (found ?: walkAction).distance
		}

	val isMorning: Boolean
		get() {
			val hour = getContext().getModel().moment.localTime.toInt()
			// The range is inclusive, so hours 0 through 6 count.
			return hour in 0..6
		}

	val isDigEnabled: Boolean
		get() {
			val wind = getContext().windModel
			return wind.speed != 0f
		}

	override fun applyExtraSkins() {
		super.applyExtraSkins()
		applyLightTint(extraSkins)
	}

	/**
	 * Serialised as {"x", "level"}; loadBoneState reads the same two keys.
	 */
	class BoneLocation (private val x: Float, val levelId: SpotKind) {
		fun toJson(): JsonObject {
			val map = LinkedHashMap<String, JsonElement>()
			JsonUtils.putFloat(map, "x", x)
			JsonUtils.putString(map, "level", levelId.name)
			return JsonObject(map)
		}
	}

	override fun loadBoneState(landscapeInfo: LandscapeInfo) {
			// Returns without touching boneLocation when no "bone" JSON has been saved.
			val obj = landscapeInfo.getJson("bone") as JsonObject? ?: return
			boneLocation = BoneLocation(
				JsonUtils.getFloat(obj, "x"),
				SpotKind.valueOf(JsonUtils.getString(obj, "level") as String)
			)
	}

	override fun requestAssets() {
		getContext().preload("dog")
	}

	override fun getActionAnimations(): Set<String> {
		return super.getActionAnimations() + setOf(
			"idle/sniffing", "sit/scratching_behind_the_ear", "idle/barks",
			"idle/shakes_off", "pose_change/stand_to_sit", "pose_change/sit_to_lie", "idle/digs_active",
			"idle/digs", "sit/howls_1", "idle/be_friends", "pose_change/sit_to_stand"
		)
	}

	/**
	 * Reacts only to track 0 starts. It skips a restart of the same track 0 entry while queue
	 * track 2 is free, and it skips paused activities.
	 */
	override fun onTrackStarted(trackIndex: Int, data: ActivityParams, entry: SpineTrackEntry?) {
		val script = dogScript ?: return

		if (trackIndex != 0 || (entry == getTrack(0) && script.trackQueue.isFree(2))) return
		if (data.isPaused) return

		// Old listeners on the head and tail tracks are removed first, so a callback from an
		// earlier clip can't restart a track after the switch.
		getTrack(2)?.removeListener()

		getTrack(1)?.removeListener()

		val tailEntry = if (happy) {
			Pair("idle/tracks/tail_happy", 1f)
		} else {

			// A sad dog may still get tail_happy, but at a time scale between 0.4 and 0.6 instead
			// of 1.
			listOf(
				Pair("idle/tracks/tail_1", 1f),
				Pair("idle/tracks/tail_2", 1f),
				Pair("idle/tracks/tail_happy", 0.4f + 0.2f * Random.nextFloat()),
			).random()
		}

		val headEntry: Pair<String, Boolean> = when {
			stickSlotAlpha > 0.5f -> Pair("idle/tracks/head_stick", true)
			happy -> listOf(
				Pair("idle/tracks/head_2", false),
				Pair("idle/tracks/head_barks", false),
				Pair("idle/tracks/head_breath", false),
			).random()

			else -> {
				val gaitName = script.arenaActor.gaitName
				listOf(
					Pair("$gaitName/tracks/default_head", false),
					Pair("idle/tracks/head_barks", false),
				).random()
			}
		}

		val firstTrackName = getFirstTrackName()
		// During gait starts, stops and transitions, only a held stick adds a head clip; otherwise
		// tracks 1 and 2 are left alone.
		if (firstTrackName in setOf("walk/start", "walk/end", "run/start", "run/end", "run/from_walk", "run/to_walk")) {
			if (stickSlotAlpha > 0.5f) {
				script.trackQueue.play(
					2,
					ActivityParams(
						headEntry.first,
						headEntry.second,
						false,
						data.isAdditive,
						0f,
						data.mixDuration
					)
				)
			}
		} else if (firstTrackName.startsWith("idle/") && !firstTrackName.startsWith("idle/new")) {
			// Idle clips other than idle/new ones get a looping tail on track 1, with that tail's
			// chosen speed applied to its time scale.
			script.trackQueue.play(
				1,
				ActivityParams(
					tailEntry.first,
					true,
					false,
					data.isAdditive,
					0f,
					data.mixDuration
				)
			)

			// Throughout these branches a finite mixDuration is used as the speed; NaN or infinity
			// falls back to the listed default.
			script.trackQueue.setSpeedOnTrack(2, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.3f)

			getTrack(1)?.timeScale = tailEntry.second
		} else if (firstTrackName == "jump/default") {
			script.trackQueue.setSpeedOnTrack(1, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.2f)

			script.trackQueue.play(
				2,
				ActivityParams(
					"jump/default_head_stick",
					false,
					false
				)
			)
		} else if (firstTrackName.startsWith("walk/turn")) {
			script.trackQueue.setSpeedOnTrack(1, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
			script.trackQueue.setSpeedOnTrack(2, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
		} else if (firstTrackName == "run/turn") {
			script.trackQueue.setSpeedOnTrack(1, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
			script.trackQueue.setSpeedOnTrack(2, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
		} else {
			script.trackQueue.setSpeedOnTrack(2, speed = if (kotlin.math.abs(data.mixDuration) <= Float.MAX_VALUE) data.mixDuration else 0.35f)
		}
	}

	override fun tick(dt: Long) {
		super.tick(dt)
	}


	class AnimationTrack(name: String) : AnimationBuilder(name)

	/**
	 * Attached to the walk gait: each walk command starts a head clip on track 2 after 0.35 and
	 * fades the tail track out.
	 */
	private inner class HeadStickListener : GaitHandler() {
		private fun startHeadStick(delay: Float) {

			val pair = when {
				stickSlotAlpha > 0.5f -> Pair("idle/tracks/head_stick", true)
				happy -> Pair(idleHeadTracks.random(), false)
				else -> Pair(walkTrackNames.random(), false)
			}
			// The head clip plays only if this distance is NaN or at least the clip's duration
			// divided by clock speed, and head tracking is on; otherwise track 2 fades to empty
			// over 0.5.
			val t = weatherValue
			val trackDuration =
				spineObject.state.getAnimationDuration(pair.first) / Clock.timeSpeed
			if ((t.isNaN() || t >= trackDuration) && headTrackEnabled) {
				val trackEntry = playTrack(
					trackIndex = 2,
					name = pair.first,
					loop = pair.second,
					delay = delay
				)
				// restart with a new head track once the current one reports completion
				trackEntry.setListener { _, eventType, _, _ ->
					if (eventType == 3) {
						// Removing the listener before restarting keeps one listener per head
						// entry; the restart uses no delay.
						trackEntry.removeListener()
						startHeadStick(0.0f)
					}
				}
			} else {
				setEmptyTrack(2, 0.5f)
			}
		}

		override fun onCommand(command: Command, walkTrack: SpineTrackEntry, trackIndex: Int) {
			startHeadStick(0.35f)
			setEmptyTrack(1, 0.1f)
		}

	}

	/**
	 * The run gait only clears the tail track; it starts no head clip.
	 */
	private inner class RunEndListener : GaitHandler() {
		override fun onCommand(command: Command, walkTrack: SpineTrackEntry, trackIndex: Int) {
			setEmptyTrack(1, 0.1f)
		}
	}

	override fun getAnimationLength(animName: String): Float {
		return when (animName) {
			"walk/end" -> {
				// Walk speed holds until progress 0.96428573 and then drops to zero, so the
				// distance is the constant part plus the integral of the ramp.
				val distance = walkSpeed * 0.96428573f + MathConstants.integrate(
					Vector2(0.96428573f, walkSpeed),
					Vector2(1f, 0f)
				)
				var endAnim = animName
				// Falls back to walk/end_left, then walk/end_right, when the skeleton lacks the
				// requested clip.
				if (!spineObject.state.hasAnimation(endAnim)) endAnim = "walk/end_left"
				computeAnimationLength(
					if (!spineObject.state.hasAnimation(endAnim)) "walk/end_right" else endAnim,
					walkSpeed * getSpeedMultiplier(),
					distance / walkSpeed
				) / 1.4f
			}

			"run/end" -> {
				// distance covered while slowing from run to walk and then to a stop
				val distance = MathConstants.integrate(
					Vector2(0.0f, runSpeed),
					Vector2(0.30555555f, walkSpeed)
				) + walkSpeed * 0.5277778f + MathConstants.integrate(
					Vector2(0.8333333f, walkSpeed),
					Vector2(1f, 0f)
				)
				// The middle term covers the constant walk span: 0.8333333 − 0.30555555 =
				// 0.5277778, the same span as the run/end speed curve below.
				computeAnimationLength(animName, runSpeed, distance / runSpeed)
			}

			else -> super.getAnimationLength(animName)
		}
	}

	override fun getAnimationSpeed(name: String, t: Float): Float {
		// Clamped progress drives every curve here except turn_walking_start, which uses raw t: t
		// = 0.25 gives 0.75 × 40 = 30.
		val progress = t.coerceIn(0f, 1f)
		return when (name) {

			"entrance_script/walking", "entrance_script/run", "entrance_script/end_run",
			"entrance_script/start_run" -> 40f

			"walk/stay" -> 0f

			"entrance_script/turn_walking_start" -> (1 - t) * 40f

			"walk/start" -> 0f + (progress.pow(0.25f) * (walkSpeed - 0f))

			"walk/end" -> {
				if (progress < 0.96428573f) walkSpeed
				else {
					val blend = MathConstants.normalize(progress, 0.96428573f, 1f)
					walkSpeed + (0f - walkSpeed) * blend
				}
			}

			"run/end" -> {
				// Before 0.8333333 the speed blends from run to walk speed by the factor normalize
				// gives over 0 to 0.30555555; after that it blends from walk speed down to zero.
				if (progress < 0.8333333f) {
					val blend = MathConstants.normalize(progress, 0f, 0.30555555f)
					runSpeed + (walkSpeed - runSpeed) * blend
				} else {
					val blend = MathConstants.normalize(progress, 0.8333333f, 1f)
					walkSpeed + (0f - walkSpeed) * blend
				}
			}

			"jump/default" -> {
				// Run speed applies before progress 0.36363637 and walk speed after; both are
				// scaled by track 0's time scale.
				val trackEntry = requireTrack(0)
				(if (progress < 0.36363637f) runSpeed else walkSpeed) * trackEntry.timeScale
			}

			else -> super.getAnimationSpeed(name, t)
		}
	}

	enum class BoneType {
		NONE,
		BONE,
		SAUSAGE
	}

	/**
	 * Pose changes use a dog-specific command.
	 */
	override fun createStateController(pose: ActorPose): ScriptCommand {
		return DogChangePoseAction(pose)
	}

	override fun resetState() {
		super.resetState()
		mouthItem = BoneType.NONE
	}

	override fun doDispose() {
		soundEffects.dispose()
		trackEffects.dispose()
	}

	/**
	 * Restarts a DogScript only when the actor is alive and has no script, so the dog is never
	 * left idle without one.
	 */
	private fun ensureScript() {
		if (isDisposed) return
		if (getScript() != null) return
		runScript(DogScript())
	}

	override fun doScriptFinish(script: Script) {
		// Uses threadController.post instead of a direct call, so the restart is deferred until
		// after the finish callback.
		threadController.post { ensureScript() }
	}

	override fun doStageAdded() {
		super.doStageAdded()
		// The bound reference ::onWeatherChange on the same receiver compares equal, so the remove
		// in doStageRemoved detaches this exact listener.
		getContext().onChange.add(::onWeatherChange)
	}

	override fun doStageRemoved() {
		super.doStageRemoved()
		getContext().onChange.remove(::onWeatherChange)
	}

	companion object AnimationLists {
		/**
		 * The named clip lists are built with AnimationNames.create from a prefix and two counts.
		 */
		val barkAnimations = AnimationNames.numbered("village/dog_bark_", 3, 1)
		val digAnimations = AnimationNames.numbered("village/dog_dig_", 6, 1)
		val winterDigAnimations = AnimationNames.numbered("village/dog_dig_winter_", 6, 1)
		val sitIdleAnimations = AnimationNames.numbered("sit/idle_", 5, 1)
		val lieIdleAnimations = AnimationNames.numbered("lie/on_paws/idle_", 4, 1)

		/**
		 * HeadStickListener picks a random walk head clip from this list when the dog is neither
		 * holding a stick nor happy.
		 */
		val walkTrackNames = arrayOf(
			"walk/tracks/11_track", "walk/tracks/12_track", "walk/tracks/21_track", "walk/tracks/22_track",
			"walk/tracks/31_track", "walk/tracks/32_track", "walk/tracks/41_track", "walk/tracks/42_track",
			"walk/tracks/51_track", "walk/tracks/61_track", "walk/tracks/62_track", "walk/tracks/71_track",
			"walk/tracks/72_track", "walk/tracks/81_track", "walk/tracks/82_track", "walk/tracks/83_track",
			"walk/tracks/91_track", "walk/tracks/92_track", "walk/tracks/93_track"
		)

		/**
		 * Used for random head clips while the dog is happy.
		 */
		val idleHeadTracks = arrayOf(
			"idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath"
		)
	}
}
