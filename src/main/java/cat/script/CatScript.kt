/*
 * Base of the cat's scripts. Whenever its queue runs dry the script is asked for its next step
 * (tick, with onIdle and onUpdate as the same hook under other names); proceed lets the queued
 * steps play out and then ends the script (as does finish asked from a step with steps queued).
 * A script started in resume mode first restarts (the cat walks in again). Activities offered
 * to the cat go to acceptActivity; events the script subscribed to on the arena's event bus go
 * to onEvent; a cancel runs onCancel first. Its clips
 * are made by createAnimation, which a script may override. It also knows the cat's spots (the
 * bench, the tree, the backyard), walks the cat in from the screen's edge and picks a random walk
 * on the cat's level; a disabled script takes no steps, and one with idlePoseChangeInterval set
 * changes the cat's pose every so many steps.
 */
package cat.script

import app.level.VillageArena
import app.script.Script
import arena.command.PlayAnimationCommand
import arena.script.ActivityResult
import arena.script.EventBus
import arena.script.ScriptArenaActor
import command.Command
import command.RunScriptCommand
import app.pose.ActorPose
import spot.Spot
import animal.GoToScript
import app.action.MoveToAction
import arena.script.ScriptTarget
import geom.Direction
import geom.Vector2
import level.LevelModel
import walk.CatTarget
import kotlin.random.Random

open class CatScript(name: String) : ScriptArenaActor(name), EventBus.EventListener<EventBus.Event> {
    private var proceedRequested = false
    private var resumeMode = false

    override val arena: VillageArena
        get() = super.arena as VillageArena

    val villageArena: VillageArena
        get() = arena

    val eventBus: EventBus
        get() = arena.eventBus

    private var givenCat: Cat? = null

    /** The cat this script drives: the one it was given (it then runs on her), else the actor it runs on. */
    var cat: Cat
        get() = givenCat ?: catActor()
        set(value) {
            givenCat = value
            actor = value
        }

    /** False for a script that other scripts may not interrupt. */
    var isCanBeInterrupted = true

    /** While false the script takes no next step. */
    var isEnabled = true

    /** A script launched with autoStart runs at once, ahead of what its launcher has queued. */
    var autoStart = false

    /** Every this many idle steps the cat takes a random pose; 0: never. */
    var idlePoseChangeInterval = 0
    private var idleSteps = 0

    fun catActor(): Cat = arenaActor as Cat

    fun ownCat(): Cat = catActor()

    fun setResumeMode() {
        resumeMode = true
    }

    fun hasFlag(mask: Int): Boolean = hasActionFlag(mask)

    /** The activity the cat is in. */
    val activityId: String?
        get() = arenaActor.activity

    /** Keeps the cat from being spawned elsewhere while the script places it. */
    fun lockSpawn() {
        catActor().spawnLocked = true
    }

    /** The spots the cat roams. */
    fun spotMap(): CatSpotMap = CatSpotMap

    /**
     * A walk to a random x of the level the cat is on, or null while it is on none.
     */
    fun chooseTarget(): ScriptTarget? {
        val kind = catActor().levelId
        if (kind == Spot.SpotKind.UNDEF) return null
        val level = LevelModel.level(kind)
        val x = level.minX + Random.nextFloat() * (level.maxX - level.minX)
        return object : CatTarget(kind) {
            override fun createActivity(): Script = GoToScript(x)
        }
    }

    /**
     * The cat comes in from beyond the screen's edge onto a random x of the [kind] level, walking
     * towards [direction]; then [callback] runs.
     */
    fun walkIn(kind: Spot.SpotKind, direction: Int, callback: () -> Unit) {
        val cat = catActor()
        val level = LevelModel.level(kind)
        cat.levelId = kind
        cat.direction = direction
        cat.worldZ = level.z
        cat.worldX = cat.getEdgeX(Direction.flip(direction))
        cat.isVisible = true
        addCommand(MoveToAction(Vector2(level.minX + Random.nextFloat() * (level.maxX - level.minX), level.z)))
        addCallback { callback() }
    }

    /** The kind of spot the cat is on. */
    fun spotKind(): Spot.SpotKind = catActor().levelId

    fun seasonId(): String = gameContext.context.getModel().getSeasonId()

    /** True with a chance of [percent] in 100. */
    fun chance(percent: Int): Boolean = Random.nextInt(100) < percent

    fun callback(callback: (Script) -> Unit) {
        addCallback(callback)
    }

    fun runSubScript(script: Script) {
        addScript(script)
    }

    fun playAnimation(name: String, loop: Boolean = false) {
        addPlay(name, loop)
    }

    /** Makes the clip command playAnimation queues; a script may give its own kind. */
    open fun createAnimation(name: String, applyStartPose: Boolean, loop: Boolean): PlayAnimationCommand =
        super.createPlayCommand(name, loop, false)

    override fun createPlayCommand(name: String, isLoop: Boolean, isQueued: Boolean): PlayAnimationCommand =
        createAnimation(name, true, isLoop).also { it.queue = isQueued }

    fun playBlended(name: String) {
        addPlayBlended(name)
    }

    fun launch(script: Script) {
        if (script is CatScript && script.autoStart) enqueueNow(RunScriptCommand(script)) else addScript(script)
    }

    fun launchCommand(cmd: Command) {
        enqueueNow(cmd)
    }

    override fun proceed() {
        proceedRequested = true
        super.proceed()
    }

    override fun onStarting() {
        proceedRequested = false
        super.onStarting()
    }

    override fun onStart() {
        super.onStart()
        if (resumeMode) {
            resumeMode = false
            restart()
        }
    }

    override fun think() {
        if (aiFunc != null) {
            super.think()
            return
        }
        if (proceedRequested) finish() else {
            thinking = true
            tick()
            thinking = false
        }
    }

    private var thinking = false

    /** Asked from its own step with steps still queued (its last clips), the script plays them out first. */
    override fun finish() {
        if (thinking && !processor.isQueueEmpty) proceedRequested = true else super.finish()
    }

    override fun cancel() {
        if (isRunning) onCancel()
        super.cancel()
    }

    override fun onActivityRequest(activityId: String): ActivityResult = acceptActivity(activityId)

    open fun acceptActivity(activityId: String): ActivityResult = ActivityResult.REJECT

    /** Starts the script over; true when it did. */
    open fun restart(): Boolean = false

    open fun tick() {
        if (!isEnabled) return
        if (idlePoseChangeInterval > 0 && ++idleSteps % idlePoseChangeInterval == 0) {
            addCommand(catActor().createPoseAction(idlePoses.random()))
        }
        onIdle()
    }

    open fun onIdle() {
        onUpdate()
    }

    /** By default a script with nothing more to do ends. */
    open fun onUpdate() {
        proceed()
    }

    open fun onCancel() {}

    override fun onEvent(event: EventBus.Event) {}

    companion object {
        private val idlePoses = listOf(ActorPose.STAND, ActorPose.SIT, ActorPose.LIE)
    }
}
