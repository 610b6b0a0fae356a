/*
 * Base of a human's scenes. Starting runs the preparing hooks (onPrepare, onAttach, setUp,
 * setupTasks, doStart, onEnter); whenever the queue runs dry and the scene is not busy, the thinking hooks (onIdle,
 * doThinking, updatePatrol, updateMowing, playSequence, doPlay, chooseNextTask, onUpdate) may queue more, and
 * every tick goes to onTick (the script's own), doTick, onUpdate(Long) and updatePhysics; the ending hooks (applyRunProfile, stop, doFinish,
 * onExit, onDetach, onDispose) run once the scene has ended. isAvailable (by default all the
 * narrower checks) tells a human's routine whether the scene may start now, and weight how often.
 * The walk filter, transition times, speeds and flip clips of the scene can be overridden under
 * the names the scenes use. finishScene (or exit) ends the scene once its queued steps have played
 * out; Step()() queues a step.
 */
package village.human

import actions.WalkAction
import app.level.VillageArena
import app.level.VillageLandscape
import app.script.Script
import arena.script.ArenaActor
import arena.script.EventBus
import arena.script.Landscape
import command.Command
import command.ExitCommand
import geom.Vector2
import navigation.Navigation
import kotlin.random.Random

abstract class SceneBase(id: String) : BackgroundTask(id) {
    open val weight: Float = 1f

    /** The scene's walk speed against the gait's, and the scale its walks use (by default the same). */
    open val walkSpeed: Float = 1f

    open val walkSpeedScale: Float
        get() = walkSpeed

    open val diagonalViewSpeed2: Float = 1f

    /** The human playing the scene. */
    val man: AbstractHuman
        get() = arenaActor as AbstractHuman

    fun getHuman(): AbstractHuman = man

    fun getCharacterActor(): AbstractHuman = man

    fun getEventBus(): EventBus = arena.eventBus

    open val villageArena: VillageArena
        get() = arena as VillageArena

    // availability

    open fun isAvailable(): Boolean =
        isAvailableNow() && canStart() && canInteract() && isWinter() && isIgnoreActors() && isMowingAvailable()

    open fun isAvailableNow(): Boolean = true
    open fun canStart(): Boolean = true
    open fun canInteract(): Boolean = true
    open fun isWinter(): Boolean = true
    open fun isIgnoreActors(): Boolean = true
    open fun isMowingAvailable(): Boolean = true
    open fun isBusy(): Boolean = false

    /** Asks the scene to wind up; the queued steps play out first. */
    open fun requestExit(): Boolean {
        requestNext()
        return true
    }

    // lifecycle

    override fun onStart() {
        prepareStart()
    }

    /** The scene's start: the preparing hooks in order (a scene replacing onStart calls it). */
    fun prepareStart() {
        finishRequested = false
        super.onStart()
        onPrepare()
        onAttach()
        setUp()
        setupTasks()
        doStart()
        onEnter()
    }

    override fun think() {
        if (aiFunc != null) {
            super.think()
            return
        }
        // Asked to wind up (finishScene, requestExit or a parent's requestNext): the queued steps have played out.
        if (finishRequested || isNextRequested()) {
            finish()
            return
        }
        if (isBusy()) return
        onIdle()
        doThinking()
        updatePatrol()
        updateMowing()
        playSequence()
        doPlay()
        chooseNextTask()
        onUpdate()
    }

    private var autoUpdate = false

    /** With auto update the thinking hooks run on every tick, not only when the queue runs dry. */
    fun setAutoUpdate(value: Boolean) {
        autoUpdate = value
    }

    override fun advance(delta: Long) {
        super.advance(delta)
        if (!running) return
        if (autoUpdate && !finishRequested && !isNextRequested()) think()
        doTick(delta)
        onUpdate(delta)
        updatePhysics(delta)
    }

    override fun onFinish() {
        super.onFinish()
        applyRunProfile()
        stop()
        doFinish()
        onExit()
        onDetach()
        onDispose()
    }

    open fun onPrepare() {}
    open fun onAttach() {}
    open fun setUp() {}
    open fun setupTasks() {}
    open fun doStart() {}
    open fun onEnter() {}
    open fun onIdle() {}
    open fun doThinking() {}
    open fun updatePatrol() {}
    open fun updateMowing() {}
    open fun playSequence() {}
    open fun doPlay() {}
    open fun chooseNextTask() {}
    open fun onUpdate() {}
    open fun doTick(millis: Long) {}
    open fun onUpdate(delta: Long) {}
    open fun updatePhysics(time: Long) {}
    open fun stop() {}
    open fun doFinish() {}

    /** Gives the human back the run he had before the scene; called as the scene ends. */
    open fun applyRunProfile() {}
    open fun onExit() {}
    open fun onDetach() {}
    open fun onDispose() {}
    open fun onResuming() {}
    open fun onActivate() {}
    open fun onEnabledChanged(enabled: Boolean) {}
    open fun doPlayChange(playing: Boolean) {}
    /** Called as each step of the scene starts, before it plays. */
    open fun onDraw(c: Command) {}

    override fun onCommand(cmd: Command) {
        super.onCommand(cmd)
        onDraw(cmd)
    }

    // animation

    open fun canPlayWalkAnim(baseAnim: String): Boolean = canPlayBaseAnim(baseAnim)
    open fun canPlayBaseAnim(baseAnim: String): Boolean = acceptsBaseAnim(baseAnim)
    open fun acceptsBaseAnim(baseAnim: String): Boolean = true

    override fun getMixDuration(cur: String, next: String): Float = getTransitionTime(cur, next)

    open fun getTransitionTime(cur: String, next: String): Float = super.getMixDuration(cur, next)

    override fun getSpeedFor(trackIndex: Int, name: String): Float = getSpeed(trackIndex, name)

    open fun getSpeed(id: Int, name: String): Float = getPlayDelay(id, name)

    open fun getPlayDelay(layer: Int, name: String): Float = super.getSpeedFor(layer, name)

    /** The speed of the scene's own walk, relative to the gait's. */
    open fun getSpeed(): Float = 1f

    open fun getWorldDepth(): Float = arenaActor.worldZ

    override fun getFlipAnimation(animName: String, forward: Boolean): String? = resolveWalkAnimation(animName, forward)

    open fun resolveWalkAnimation(walkAnim: String, forward: Boolean): String? = remapAnim(walkAnim, forward)

    open fun remapAnim(walkAnim: String, isForward: Boolean): String? = getDirectionalAngle(walkAnim, isForward)

    open fun getDirectionalAngle(walkAnim: String, isGrandpa: Boolean): String? = super.getFlipAnimation(walkAnim, isGrandpa)

    open fun resolveAnimName(walkAnim: String, doubleFlip: Boolean): String = walkAnim

    // the village around the scene

    /** The village arena the scene plays in. */
    fun village(): VillageArena = villageArena

    /** The village landscape: its apple tree, ground items, locations and saved options. */
    val landscape: VillageLandscape
        get() = village().villageLandscape

    fun landscape(): VillageLandscape = landscape

    /** The id of the season now: "winter", "spring", "summer", "autumn" or "naked". */
    fun season(): String = season

    val season: String
        get() = seasonId

    val weather: SceneWeather
        get() = SceneWeather(landscapeView.getContext())

    fun weather(): SceneWeather = weather

    /** The human goes back into the house: the last step of many scenes. */
    fun createGoHomeCommand(): GoHomeCommand = GoHomeCommand()

    /** The voice of the human. */
    fun sounds(): SceneSounds = SceneSounds(this)

    // steps, state, time and places under the names the scenes use

    private var finishRequested = false

    /** Whether the scene may be played again and again, holds off the human's routine, or runs beside it. */
    var isRepeatable = false
    var isBlocking = false
    var isBackground = false

    /** The scene's own step counter, set and read by the scene. */
    var stage = 0

    @JvmName("setRepeatableFlag")
    fun setRepeatable(value: Boolean) {
        isRepeatable = value
    }

    @JvmName("setBlockingFlag")
    fun setBlocking(value: Boolean) {
        isBlocking = value
    }

    @JvmName("setBackgroundFlag")
    fun setBackground(value: Boolean) {
        isBackground = value
    }

    fun hasFlag(m: Int): Boolean = hasActionFlag(m)

    fun hasStartFlag(m: Int): Boolean = hasActionFlag(m)

    fun checkState(m: Int): Boolean = hasActionFlag(m)

    /** Time in the scene: milliseconds (elapsedTime, timeMs) or seconds (timeSec, timeInScene). */
    val elapsedTime: Long
        get() = elapsedMillis

    fun timeMs(): Long = elapsedMillis

    fun timeSec(): Float = elapsedSeconds

    fun timeInScene(): Float = elapsedSeconds

    val navigation: Navigation
        get() = arenaActor.nav

    fun eventBus(): EventBus = arena.eventBus

    fun animation(): ArenaActor = arenaActor

    fun soundPlayer(): Landscape = gameContext

    fun dice(): Dice = Dice

    /** The scene's dice: a fair coin, a value in [0, 1), a whole number from min to max. */
    object Dice {
        fun flip(): Boolean = Random.nextBoolean()

        fun roll(): Float = Random.nextFloat()

        fun between(min: Int, max: Int): Int = Random.nextInt(min, max + 1)
    }

    /** Queues the step: `Step()()`. */
    operator fun Command.invoke() = addCommand(this)

    fun call(callback: (Script) -> Unit) = addCallback(callback)

    fun doNext(callback: (Script) -> Unit) = addCallback(callback)

    open fun playAnimation(name: String) = addPlay(name)

    /** Ends the scene once the steps queued so far have played out. */
    fun finishScene() {
        finishRequested = true
    }

    fun exit() = finishScene()

    fun placeAt(node: Int) = placeAtNode(node)

    fun placeAtPoint(node: Int) = placeAtNode(node)

    fun enterSpot(node: Int) = placeAtNode(node)

    fun placeAtOffset(node: Int, offset: Vector2) = placeAtNodeWithOffset(node, offset)

    /** Puts the human at the house door, out of sight, to come out from there. */
    fun placeAtStart() = man.placeAtEntrance()

    fun enterScene() = man.placeAtEntrance()

    /** The activity the actor takes on when the scene starts. */
    fun setActivity(value: String) {
        pendingScript = value
    }

    fun exitCommand(): Command = ExitCommand()

    /** The actor stops what it was doing before the scene takes it (prepareActor, resetActor). */
    fun prepareActor() = arenaActor.resetAnimation()

    fun resetActor() = arenaActor.resetAnimation()

    /** The actor goes back to standing when the scene lets it go. */
    fun releaseActor() = arenaActor.setStand()

    /** Starts the queued steps now instead of at the next tick. */
    fun scheduleIdle() = proceed()

    fun clearTracks() = arenaActor.clearAllTracks()

    fun isStarted(): Boolean = isRunning

    fun isPlay(): Boolean = arena.isPlay()

    /** The season of the landscape: "winter", "spring", "summer" or "autumn". */
    val seasonId: String
        get() = gameContext.context.getSeasonInfo().getSeasonId()

    /** The point of the village the view is to look at while the scene plays. */
    var camera = Camera()

    class Camera {
        private var x = 0f
        private var z = 0f

        fun setWorldX(value: Float) {
            x = value
        }

        fun setWorldZ(value: Float) {
            z = value
        }

        fun setWorldPositionXZ(p: Vector2) {
            x = p.x
            z = p.y
        }
    }

    fun setDirection2(value: Int) {
        direction = value
    }

    /** The human steps off the place he stands on (the door) onto open ground before the scene plays. */
    class ApproachCommand : WalkAction() {
        init {
            setRandomTarget(true)
        }
    }
}
