/*
 * Base of a human's scenes. Starting runs the preparing hooks (onPrepare, onAttach, setUp,
 * setupTasks, doStart, onEnter); whenever the queue runs dry and the scene is not busy, the thinking hooks (onIdle,
 * doThinking, updatePatrol, playSequence, doPlay, chooseNextTask, onUpdate) may queue more, and
 * every tick goes to onTick (the script's own), doTick, onUpdate(Long) and updatePhysics; the ending hooks (doFinish,
 * onExit, onDetach, onDispose) run once the scene has ended. isAvailable (by default all the
 * narrower checks) tells a human's routine whether the scene may start now, and weight how often.
 * The walk filter, transition times, speeds and flip clips of the scene can be overridden under
 * the names the scenes use. finishScene (or exit) ends the scene once its queued steps have played
 * out; Step()() queues a step.
 */
package village.human

import app.level.VillageArena
import app.script.Script
import arena.script.ArenaActor
import arena.script.EventBus
import command.Command
import geom.Vector2
import navigation.Navigation
import kotlin.random.Random

abstract class SceneBase(id: String) : BackgroundTask(id) {
    open val weight: Float = 1f

    open val walkSpeedScale: Float = 1f

    open val diagonalViewSpeed2: Float = 1f

    /** The human playing the scene. */
    val man: AbstractHuman
        get() = arenaActor as AbstractHuman

    fun getHuman(): AbstractHuman = man

    fun getCharacterActor(): AbstractHuman = man

    fun getEventBus(): EventBus = arena.eventBus

    val villageArena: VillageArena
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
        if (finishRequested) {
            finish()
            return
        }
        if (isBusy()) return
        onIdle()
        doThinking()
        updatePatrol()
        playSequence()
        doPlay()
        chooseNextTask()
        onUpdate()
    }

    override fun advance(delta: Long) {
        super.advance(delta)
        if (!running) return
        doTick(delta)
        onUpdate(delta)
        updatePhysics(delta)
    }

    override fun onFinish() {
        super.onFinish()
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
    open fun playSequence() {}
    open fun doPlay() {}
    open fun chooseNextTask() {}
    open fun onUpdate() {}
    open fun doTick(millis: Long) {}
    open fun onUpdate(delta: Long) {}
    open fun updatePhysics(time: Long) {}
    open fun doFinish() {}
    open fun onExit() {}
    open fun onDetach() {}
    open fun onDispose() {}
    open fun onResuming() {}
    open fun onActivate() {}
    open fun onEnabledChanged(enabled: Boolean) {}
    open fun doPlayChange(playing: Boolean) {}
    open fun onDraw(c: Command) {}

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

    // steps, state, time and places under the names the scenes use

    private var finishRequested = false

    /** Whether the scene may be played again and again, holds off the human's routine, or runs beside it. */
    var isRepeatable = false
    var isBlocking = false
    var isBackground = false

    /** The scene's own step counter, set and read by the scene. */
    var stage = 0

    fun setRepeatable(value: Boolean) {
        isRepeatable = value
    }

    fun setBlocking(value: Boolean) {
        isBlocking = value
    }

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

    fun playAnimation(name: String) = addPlay(name)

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

    fun setDirection2(value: Int) {
        direction = value
    }
}
