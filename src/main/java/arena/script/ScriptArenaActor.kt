/*
 * Serves as the base script that drives one arena actor: it plays and chains spine animations,
 * places the actor on navigation nodes, converts between world and image space, runs an optional
 * injected AI in place of the normal think step, and detects when other stage actors come within a
 * set distance. Assigning actor binds the script, copies its navigation and must happen before any
 * lazy property that reads arenaActor is touched. Each tick, advance checks that the actor and its
 * spine object are still usable, then updates elapsed time, the optional debug trace, paired track
 * times and approach detection. Parent and child scripts cooperate: activity requests are resolved
 * from the root down, while exit requests and animation events are passed down to the active sub
 * script.
 */
package arena.script

import app.spine.ActivityParams
import app.spine.SpineActor
import appcontext.MainContext
import appcontext.ResourceLoader
import command.ArenaCommands
import arena.command.PlayAnimationCommand
import arena.command.SingleAnimationCommand
import geom.ColorPoint
import geom.Vector2
import geom.Vector3
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random
import arena.script.Landscape
import landscape.LandscapeView
import landscape.NavGraph
import navigation.Navigation
import log.DebugLogger as CrashReporter
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import landscape.ActorScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scriptconfig.ScriptConfig
import scriptconfig.ScriptOutcome
import app.script.Script
import services.ContextService
import util.Clock
import time.TimeUtil

/**
 * Base script for actors in the arena: animation transitions, placement on the
 * navigation graph, AI injection and approach detection.
 *
 * @param id Script id
 */
abstract class ScriptArenaActor(id: String) : ActorScript(null) {

    /** Current per-frame AI callback, set via [injectAI]. */
    var aiFunc: ((ScriptArenaActor) -> Unit)? = null
        private set

    /** Passed to the script config created in [createConfig]. */
    protected var isExclusive = false

    /** Target applied with [applyTarget]. */
    open val target: ScriptTarget? = null

    /** Activity set on the actor when the script starts. */
    var pendingAnimation: String? = null
    /**
     * Activity id applied with arenaActor.setActivity in onStarting; cancel clears the actor's
     * activity when this or pendingAnimation is set.
     */
    var pendingScript: String? = null

    /** Bit flags of the actions this actor may perform. */
    var actionMask = 0

    fun setFlags(value: UInt) {
        actionMask = value.toInt()
    }

    var isMarked = false

    /** Set by scenes whose actor moves in depth: its animation commands keep its pseudo-Z up to date. */
    var finishing = false

    /** Elapsed time since the script started, in milliseconds, scaled by [Clock.timeSpeed]. */
    var elapsedMillis = 0L
        /**
         * Only advance changes this value, adding each tick's delta multiplied by Clock.timeSpeed.
         */
        private set

    /**
     * Initialized by the actor setter from arenaActor.nav, so reading it before an actor is
     * assigned throws.
     */
    lateinit var nav: Navigation

    var isControlled = false

    /** While true, animations are started without mixing. */
    protected var transitioning = false

    /** Whether [onExitRequest] stops sub scripts first. */
    private var needsInit = true

    /** Whether exit is blocked (e.g., waiting for user input). */
    private var exitBlocked = false

    /**
     * Accumulates unscaled tick deltas and is reset to 0 each time a trace sample is taken in
     * advance.
     */
    private var mySampleTimer = 0L

    /** Whether debug logging is enabled for this actor. */
    var isDebugLogging = false

    /**
     * Whether this actor is locked.
     */
    var isLocked = false

    /** Interaction coordinated with the injected AI; started when assigned. */
    protected var interaction: Interaction? = null
        set(value) {
            // Assigning the same instance again does nothing; assigning null only drops the
            // reference and does not stop the previous interaction here.
            if (field != value) {
                field = value
                // An interaction that is already started is kept as is, so start is called at most
                // once through this setter.
                if (value != null && !value.isStarted) {
                    value.start()
                }
            }
        }

    /**
     * Created on first access with this script as its owner, then reused.
     */
    val commands: ArenaCommands by lazy {
        ArenaCommands(this)
    }

    /**
     * Read from arenaActor on first access and cached, so it must first be used after the actor is
     * assigned and later actor changes are not reflected.
     */
    val controller: ActorController by lazy {
        arenaActor.controller
    }

    /**
     * Queue used by playTransition to play animations on track 0.
     */
    open val trackQueue: SpineHelper by lazy {
        SpineHelper(this)
    }

    val hasMovementAi = true

    /**
     * Base scale multiplier for the actor.
     */
    open val baseScale = 1f

    /**
     * Like the other lazy context values, resolved through gameContext on first access and cached
     * for the life of the script.
     */
    protected val contextService: ContextService by lazy {
        gameContext.context.contextService
    }

    protected val mainContext: MainContext by lazy {
        gameContext.context.mainContext
    }

    protected val resourceLoader: ResourceLoader by lazy {
        gameContext.context.resourceLoader
    }

    protected val navGraph: NavGraph by lazy {
        arenaActor.navGraph
    }

    /**
     * Captured once when the script is constructed; advance reads Clock.timeSpeed afresh on every
     * tick instead.
     */
    val timeScale = Clock.timeSpeed

    /** Playback speed for "rotation/" animations. */
    protected val rotationDuration = 1.0f

    protected val random: Random by lazy {
        // Mixing hashCode into the time seed gives scripts created in the same instant different
        // sequences unless their hashes coincide.
        Random(TimeUtil.now() + hashCode())
    }

    /**
     * Pending callbacks for async operations.
     */
    val pendingCallbacks: MutableSet<ScriptArenaActor> = LinkedHashSet()

    private val filteredNav: Navigation by lazy {
        // Filtered once from nav on first access; nav must already be initialized.
        nav.filter(listOf(9, 34, 2, 3))
    }

    /**
     * Holds at most 30 trace samples, oldest first.
     */
    private val myPositionHistory: MutableList<Vector2> = ArrayList()

    /** World coordinate offset subtracted from the actor position. */
    var worldOffset: Vector2 = Vector2(0f)

    /**
     * Checked on every advance by updateApproaches and cleared in onFinish.
     */
    private val approachList: MutableList<ApproachData> = ArrayList()

    /** Debug path trace, a stage child named after the actor with a "_trace" suffix. */
    private val traceNode: Polyline? by lazy {
        // Looked up once on first access; if no such child exists then, null is cached and the
        // trace stays off for this script.
        spineStage.getChildByNameOrNull(actor.name + "_trace") as? Polyline
    }

    /**
     * Pairs of spine track entries; the second entry follows the track time of the first.
     */
    val trackPairs: ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>> = ArrayList()

    init {
        // Stores the constructor id in the id inherited from ActorScript.
        this.id = id
    }

    override var actor: Actor
        get() = super.actor
        set(value) {
            // The base actor must be set first, because arenaActor reads it back and casts it; an
            // actor that is not an ArenaActor fails with a ClassCastException.
            super.actor = value
            nav = arenaActor.nav
        }

    /** The actor this script drives. */
    fun owner(): Actor = actor

    /**
     * Returns the arena actor that this script is attached to.
     */
    val arenaActor: ArenaActor
        get() = actor as ArenaActor

    /**
     * Cast on every access; the actor content must be a SpineObject.
     */
    val spineObject: SpineObject
        get() = actor.content as SpineObject

    val landscapeView: LandscapeView
        get() = arenaActor.landscapeView

    /** The landscape of the arena's landscape view. */
    val gameContext: Landscape
        get() = landscapeView.landscape

    /**
     * Resolved on every access, unlike the cached resourceLoader.
     */
    protected val resourceLoaderId: String
        get() = gameContext.context.resourceLoader.id

    open val arena: Arena
        get() = arenaActor.arena

    val arenaEvents: ActorEventDispatcher
        get() = arena.events

    val world: ArenaWorld
        get() = arena.world

    /** The spine stage of the arena. */
    val spineStage: Container
        get() = arena.spineStage

    /** Current travel direction of the arena actor. */
    var direction: Int
        get() = arenaActor.direction
        set(value) {
            // No local copy is kept; reads and writes go straight to the arena actor.
            arenaActor.direction = value
        }

    open val directionalAngle: Float
        get() = 0f

    val isRunAnimation: Boolean
        get() = arenaActor.gaitName == "run"

    /**
     * For example, 2500 elapsed milliseconds give 2.5.
     */
    val elapsedSeconds: Float
        get() = elapsedMillis / 1000f

    /** Actor world position minus [worldOffset]. */
    val imagePosition: Vector2
        get() = Vector2(actor.worldX, actor.worldZ).minus(worldOffset)

    /**
     * Returns true if any of the given action bits is currently allowed.
     */
    fun hasActionFlag(m: Int): Boolean = (actionMask and m) != 0

    fun setNeedsInit(f0: Boolean) {
        needsInit = f0
    }

    /**
     * While set, onExitRequest returns true without consulting sub scripts or calling
     * actor.exited.
     */
    fun setExitBlocked(g0: Boolean) {
        exitBlocked = g0
    }

    protected fun isMoving(): Boolean = arenaActor.isMoving

    protected fun isRotating(): Boolean = arenaActor.isRotating

    /**
     * Resolves an activity name by asking the parent script first and
     * handling it here if the parent returns [ActivityResult.PASS].
     */
    fun resolveActivity(activity: String): ActivityResult {
        // The recursion reaches the root script first, so the outermost script that does not
        // return PASS decides the result.
        val parentActor = parent
        if (parentActor is ScriptArenaActor) {
            val parentResult = parentActor.resolveActivity(activity)
            // Since the default onActivityRequest returns REJECT, a parent that does not override
            // it rejects for every child and the child's own handler is never reached.
            if (parentResult != ActivityResult.PASS) return parentResult
        }
        return onActivityRequest(activity)
    }

    /**
     * Called when an activity is requested.
     */
    protected open fun onActivityRequest(activityId: String): ActivityResult = ActivityResult.REJECT

    fun resetAnimationState() {
        arenaActor.resetAnimation()
    }

    protected fun setWorldPosition(x: Float, z: Float) {
        // Animation state is reset before the coordinates change.
        resetAnimationState()
        actor.worldX = x
        actor.worldZ = z
    }

    protected fun setWorldPosition(worldPos: Vector2) {
        // data[0] is used as x and data[1] as z.
        setWorldPosition(worldPos.data[0], worldPos.data[1])
    }

    protected fun placeAtNode(nodeIndex: Int, dx: Float = 0.0f, dz: Float = 0.0f) {
        resetAnimationState()
        // For example, a node at (100, 40) with dx 5 and dz 0 places the actor at (105, 40).
        val position = nav.getNode(nodeIndex).position
        actor.worldX = position.data[0] + dx
        actor.worldZ = position.data[1] + dz
        // Placed on the stage at a node (a scene's start there), it is shown, wherever a scene before left it.
        actor.isVisible = true
    }

    protected fun placeAtNodeWithOffset(nodeIndex: Int, offset: Vector2) {
        placeAtNode(nodeIndex, offset.data[0], offset.data[1])
    }

    /** Smooth falloff weight, 25 at (-1000, 650) and 0 outside an ellipse of radii 530 x 125. */
    fun areaWeightAt(pos: Vector2): Float {
        // Worked example: pos (-735, 650) gives dx 0.5 and dz 0, so t is 0.75 and the weight is
        // 0.5625 × 1.5 × 25 ≈ 21.1.
        val dx = (pos.data[0] + 1000.0f) / 530.0f
        val dz = (pos.data[1] - 650.0f) / 125.0f
        val t = max(1.0f - dx * dx - dz * dz, 0.0f)
        // Smoothstep 3t² − 2t³ of t, scaled to a peak of 25 at t = 1.
        return t * t * (3.0f - t * 2.0f) * 25.0f
    }

    fun applyTarget(target: ScriptTarget) {
        // The target is bound to the actor before its script runs; runScript then hands the actor
        // to that script if it is an ActorScript.
        target.bind(arenaActor)
        val script = target.buildScript()
        if (script != null) {
            runScript(script)
        }
    }

    fun addPlay(name: String, isLoop: Boolean = false, isQueued: Boolean = false) {
        addCommand(createPlayCommand(name, isLoop, isQueued))
    }

    fun addPlayBlended(name: String, isLoop: Boolean = false, isQueued: Boolean = false) {
        val command = createPlayCommand(name, isLoop, isQueued)
        // NaN is the same value runTransitionAnimations uses as its default mix duration.
        command.mixDuration = Float.NaN
        addCommand(command)
    }

    /**
     * Subclasses override this to supply a different PlayAnimationCommand for addPlay and
     * addPlayBlended.
     */
    open fun createPlayCommand(name: String, isLoop: Boolean, isQueued: Boolean): PlayAnimationCommand {
        return SingleAnimationCommand(name, isQueued, isLoop)
    }

    /** Animations played between [cur] and [next], or null for none. */
    open fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // A custom transition on the actor takes priority over everything else.
        val animationName = arenaActor.customTransition?.animationName
        if (animationName != null) {
            return arrayOf(animationName)
        }
        // Only when both animations are directional is the gait's turn animation used; otherwise
        // null means no transition.
        if (arenaActor.directionalAnimations.contains(cur) && arenaActor.directionalAnimations.contains(next)) {
            return arrayOf(arenaActor.gaitAnimation("turn"))
        }
        return null
    }

    /** Mix duration between two animations; 0 disables mixing. */
    open fun getMixDuration(cur: String, next: String): Float {
        // Checks run in order and the first match wins; playTransition sets transitioning only
        // while it plays without transitions.
        if (transitioning) {
            return 0.0f
        }
        if (cur == "") {
            return 0.0f
        }
        // For example, with gaitName "walk", the current animation "walk/a_flip_b" gives 0
        // whatever comes next.
        if (cur.startsWith(arenaActor.gaitName + "/") && cur.contains("_flip_")) {
            return 0.0f
        }
        // Rotation to rotation, such as "rotation/left" to "rotation/right", gives 0; all other
        // pairs get 0.25.
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) {
            return 0.0f
        }
        return 0.25f
    }

    open fun runTransitionAnimations(cur: String, next: String, isLoop: Boolean, mixDuration: Float = Float.NaN, onFinish: (Boolean) -> Unit = { _ -> }): SpineTrackEntry {
        // Always asks for transitions; playTransition with withTransitions false is reachable only
        // from subclasses.
        return playTransition(cur, next, isLoop, true, mixDuration, onFinish)
    }

    protected fun playTransition(cur: String, next: String, isLoop: Boolean, withTransitions: Boolean, mixDuration: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry {
        var f = mixDuration
        // The transition list comes from the arena actor, not from getTransitionAnimations.
        val arrayOfString = arenaActor.getTransitionAnimations(cur, next)
        val currentTrackEntry = arenaActor.getTrack(0)
        // The old track 0 entry loses its listener, so a finish callback from an earlier call
        // cannot fire after this one takes over.
        currentTrackEntry?.removeListener()
        // Transitions are played only when asked for and the first one exists in the spine state;
        // otherwise control falls through to play next directly.
        if (withTransitions && arrayOfString != null && spineObject.state.hasAnimation(arrayOfString[0])) {
            var entry: SpineTrackEntry? = null
            var first = false
            // Only the first transition uses the caller's mix duration and false as the third
            // ActivityParams argument; later ones get 0.04 and true. For [a, b], a mixes with
            // mixDuration and b with 0.04.
            for (animationName in arrayOfString) {
                entry = trackQueue.play(0, ActivityParams(animationName, false, first, false, 0f, f))
                f = 0.04f
                first = true
            }
            // The array was indexed at 0 above, so it has at least one element and entry is set.
            val lastEntry = requireNotNull(entry)
            // onFinish(true) fires only when the last transition entry reports event type 3; the
            // returned entry is that last transition.
            lastEntry.setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    onFinish(true)
                }
            }
            return lastEntry
        }
        // When transitions exist but are not played, onFinish runs at once: true if transitions
        // were not requested, false if the first animation was missing. With no transitions, it is
        // not called.
        if (arrayOfString != null) onFinish(!withTransitions)
        // transitioning is true only during this play call, and only when transitions were not
        // requested; getMixDuration returns 0 while it is set.
        transitioning = !withTransitions
        val entry = trackQueue.play(0, ActivityParams(next, isLoop, false, false, 0f, f))
        transitioning = false
        return entry
    }

    open fun getSpeedFor(trackIndex: Int, name: String): Float {
        // Only walk animations on track 0 follow the actor's speed; a walk animation on track 1
        // gets 1.0.
        if (name.startsWith("walk/") && trackIndex == 0) {
            return arenaActor.getCurrentGaitSpeed()
        }
        if (name.startsWith("rotation/")) {
            return rotationDuration
        }
        return 1.0f
    }

    override fun think() {
        val func = aiFunc
        // An injected AI fully replaces the base think step for the tick; super.think is not
        // called.
        if (func != null) {
            func(this)
            return
        }
        super.think()
    }

    override fun createConfig(): ScriptConfig {
        val config = ArenaScriptConfig()
        // The flag is copied into each config when it is created.
        config.isExclusive = isExclusive
        return config
    }

    override fun cancel() {
        // The actor's activity is cleared only when this script set one through its pending
        // fields, and before the base cancel runs.
        if (pendingScript != null || pendingAnimation != null) {
            arenaActor.exitActivity()
        }
        // Taken out of a scene, it leaves it: the other parties go on by themselves, and no barrier
        // of theirs waits for it.
        if (isRunning && aiFunc != null) {
            aiFunc = null
            pendingCallbacks.filter { it !== this && it.aiFunc != null && it.interaction === interaction }.forEach { it.extractAI() }
        }
        super.cancel()
    }

    /** A child actor script queued with addScript runs on this script's actor too. */
    override fun startSubScript(s: Script) {
        if (s is ActorScript && !s.hasActor() && hasActor()) s.actor = actor
        super.startSubScript(s)
    }

    override fun runScript(script: Script, onFinish: ((Script) -> Unit)?) {
        // Child actor scripts are given this script's actor before they start, but only if this
        // script already has one.
        if (script is ActorScript && hasActor()) {
            script.actor = actor
        }
        super.runScript(script, onFinish)
    }

    override fun onStart() {
        super.onStart()
        onAppearStart()
        arenaActor.events.dispatch(ActorEventDispatcher.Event("appear", this))
        // A finish requested while starting is carried out only after onAppearStart and the
        // "appear" event.
        if (isFinishPending) {
            finish()
        }
    }

    override fun onStarting() {
        super.onStarting()
        // Pending activities are applied before speed and direction are reset for the new script.
        if (pendingAnimation != null) arenaActor.goingActivity = pendingAnimation
        if (pendingScript != null) {
            arenaActor.activity = pendingScript
        }
        // Clears any speed function and restores a default speed of 1 left over from a previous
        // script.
        arenaActor.speedFunction = null
        arenaActor.defaultSpeed = 1f
        direction = actor.direction
        // Removal in onFinish works because bound references to the same function on the same
        // receiver compare equal in Kotlin.
        actor.onDirectionChange.add(::onActorDirectionChange)
    }

    override fun onFinish() {
        super.onFinish()
        // arenaActor is the same object as actor, so this removes the listener added in
        // onStarting.
        arenaActor.onDirectionChange.remove(::onActorDirectionChange)
        approachList.clear()
        // Reading traceNode here may trigger its first lookup.
        traceNode?.clear()
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        // A child that finished normally while the actor has a stop request cancels this script
        // too; cancelled children do not.
        if (!subScript.isCancelled && arenaActor.isStopRequested) {
            cancel()
        }
    }

    override fun complete(v: ScriptOutcome) {
        super.complete(v)
        // Track pairs are dropped after completion, so advance stops syncing them.
        trackPairs.clear()
    }

    private fun onActorDirectionChange() {
        direction = actor.direction
        // Always reports true to the hook.
        onDirectionSynced(true)
    }

    fun createGaitName() {
        // Only forwards to onStop.
        onStop()
    }

    protected open fun onStop() {}

    open fun onStepChange(step: Int) {
    }

    open fun onDirectionSynced(bidirectionIfPossible: Boolean) {}

    open fun onAppearStart() {
    }

    /**
     * Handles an exit request; the active sub script handles it first if it is a [ScriptArenaActor].
     */
    fun onExitRequest(): Boolean {
        // Sub scripts are stopped before the blocked check, so they are stopped even when the exit
        // is blocked.
        if (needsInit) {
            stopSubScripts()
        }
        if (exitBlocked) {
            return true
        }
        // Auto exit returns without calling actor.exited.
        if (shouldAutoExit()) {
            return true
        }
        // The request goes down the chain of ScriptArenaActor sub scripts; only the deepest one
        // without a block or auto exit calls actor.exited. Every path returns true.
        val child = subScript as? ScriptArenaActor
        if (child != null) {
            return child.onExitRequest()
        }
        actor.exited()
        return true
    }

    protected open fun shouldAutoExit(): Boolean {
        return false
    }

    /**
     * Passes an animation event to the active sub script, then handles it here.
     *
     * @param track The spine track entry that generated the event
     * @param eventName The name of the event
     */
    fun propagateAnimationEvent(track: SpineTrackEntry, eventName: String) {
        (subScript as? ScriptArenaActor)?.propagateAnimationEvent(track, eventName)
        // The deepest sub script handles the event first, then each parent in turn.
        onAnimationEvent(track, eventName)
    }

    protected open fun onAnimationEvent(track: SpineTrackEntry, eventName: String) {
    }

    /**
     * Injects a custom AI loop that runs each tick instead of [think].
     *
     * @param interaction Interaction to attach
     * @param func Per-tick callback with the script as argument
     */
    fun injectAI(interaction: Interaction, func: (ScriptArenaActor) -> Unit) {
        // Logged only when the MpLogger.rd switch is on and logging is enabled on this script or
        // its actor.
        if (MpLogger.rd && (isDebugLogging || arenaActor.loggingEnabled)) {
            p("=== ${actor.name}: injectAI")
        }
        // Assigning starts the interaction through the setter; replacing an earlier injection this
        // way does not call onInteractionAbort.
        this.interaction = interaction
        aiFunc = func
    }

    /** Removes the custom AI loop and detaches the interaction. */
    fun extractAI() {
        if (MpLogger.rd && (isDebugLogging || arenaActor.loggingEnabled)) {
            p("=== ${actor.name}: extractAI")
        }
        // Calling this without an earlier injectAI throws IllegalStateException.
        val myInteraction = checkNotNull(interaction)
        // The abort hook runs only for an unfinished interaction on an actor that is not disposed.
        if (!myInteraction.isFinished && !actor.isDisposed) {
            onInteractionAbort()
        }
        aiFunc = null
        interaction = null
        myInteraction.release(this)
    }

    /** Removes AI only if it matches the given function; returns true if removed. */
    fun extractAIFor(func: (ScriptArenaActor) -> Unit): Boolean {
        // Compared with ==, so func must be the same lambda instance or an equal function
        // reference.
        if (aiFunc == func) {
            extractAI()
            return true
        }
        return false
    }

    /** Called from [extractAI] when the interaction has not finished. */
    protected open fun onInteractionAbort() {
    }

    /**
     * Advances the script, records the debug trace, syncs paired tracks and checks approaches.
     */
    override fun advance(delta: Long) {
        // For example, delta 16 with timeSpeed 2 adds 32; with timeSpeed 0.5 a delta of 1 adds 0,
        // since toLong truncates.
        elapsedMillis += (delta * Clock.timeSpeed).toLong()
        // The state is recorded with CrashReporter and an exception is thrown before
        // super.advance, so nothing else runs on a dead or unloaded actor; elapsedMillis has
        // already been increased.
        if (actor.isDisposed || !spineObject.isLoaded || spineObject.skeletonHandle == -1) {
            CrashReporter.putBoolean("actor.isDisposed", actor.isDisposed)
            CrashReporter.putBoolean("actor.isOnStage", actor.isOnStage)
            CrashReporter.putBoolean("obj.isLoaded", spineObject.isLoaded)
            CrashReporter.putBoolean("obj.isDisposed", spineObject.isDisposed)
            CrashReporter.putInt("obj.handle", spineObject.skeletonHandle)
            CrashReporter.putString("name", actor.name)
            CrashReporter.putString("script.id", id)
            throw IllegalStateException("actor is disposed or obj is NOT loaded")
        }

        super.advance(delta)
        // Sampling uses real delta, unaffected by Clock.timeSpeed.
        mySampleTimer += delta
        val trackNode = traceNode
        // One sample every 200 ms and a cap of 30 keep about 6 seconds of trace.
        if (trackNode != null && mySampleTimer >= 200L) {
            myPositionHistory.add(imagePosition)
            if (myPositionHistory.size > 30) {
                myPositionHistory.removeAt(0)
            }
            mySampleTimer = 0L
            trackNode.setPoints(Array(myPositionHistory.size) { index ->
                val point = myPositionHistory[index]
                val projection = gameContext.groundProjection
                // Each stored position is projected to screen through the ground projection; the y
                // coordinate depends only on z.
                Vector2(projection.screenX(point.data[0], point.data[1]), projection.screenY(0.0f, point.data[1]))
            })
            trackNode.setColors(Array(myPositionHistory.size) { index ->
                ColorPoint(1.0f, 0.5f, 0.0f, sqrt(index.toFloat() / myPositionHistory.size))
            })
        }
        val current = spineObject.state.getCurrent(0)
        if (current != null) {
            for (pair in trackPairs) {
                // Only pairs whose first entry is the current track 0 entry are synced.
                if (pair.first == current) {
                    pair.second.trackTime = pair.first.trackTime
                }
            }
        }
        updateApproaches()
        // Direction is reset after approaches have been checked.
        arenaActor.resetDirection()
    }

    /** Difference of the image-space projections of two world-space points. */
    fun imageSpaceDelta(srcWS: Vector2, dstWS: Vector2): Vector2 {
        // Result is dst minus src, both projected first.
        return toImageSpace(dstWS).minus(toImageSpace(srcWS))
    }

    /** Projects a world-space point into image space; z is clamped to at least 1e-6. */
    fun toImageSpace(posWS: Vector2): Vector2 {
        if (posWS.data[1] < 1.0E-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.data[1]}. worldZ=${actor.worldZ}")
            // The caller's vector is changed in place when z is clamped.
            posWS.data[1] = 1.0E-6f
        }
        return landscapeView.camera.project(Vector3(posWS.data[0], 0f, posWS.data[1]))
    }

    /** Projects a world-space point into image space; z is clamped to at least 1e-6. */
    fun toImageSpace(posWS: Vector3): Vector2 {
        if (posWS.data[2] < 1.0E-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.data[2]}. worldZ=${actor.worldZ}")
            // As in the Vector2 variant, the caller's vector is changed in place.
            posWS.data[2] = 1.0E-6f
        }
        return landscapeView.camera.project(posWS)
    }

    /** Converts an image-space point to world space, taking z from the image y. */
    fun toWorldSpace(posIS: Vector2): Vector3 {
        // The camera gives z for the image y; x and y are then computed at that depth.
        return imageToWorld(posIS, landscapeView.camera.zForImageY(posIS.data[1]))
    }

    /** Converts an image-space point to world space at the given z. */
    fun imageToWorld(posIS: Vector2, z: Float): Vector3 {
        return Vector3(landscapeView.camera.worldXAt(posIS.data[0], z), landscapeView.camera.worldYAt(posIS.data[1], z), z)
    }

    /**
     * Checks registered approach targets and calls [onApproach] when one comes within its distance.
     */
    private fun updateApproaches() {
        for (data in approachList) {
            // The lookup by name is retried each tick until the actor is found; once cached, it is
            // never looked up again.
            if (data.cachedActor == null) {
                val child = spineStage.getChildByNameOrNull(data.actorName)
                data.cachedActor = child as? SpineActor
            }
            val otherActor = data.cachedActor
            if (otherActor == null || !otherActor.spineObject.isLoaded) {
                continue
            }
            // The other actor's raw world x and z are compared with imagePosition, which has
            // worldOffset subtracted.
            val delta = Vector2(otherActor.worldX, otherActor.worldZ).minus(imagePosition)
            // Squared values are compared: with dist 10, dx 6 and dz 8 give 100 <= 100, so the
            // target counts as inside.
            if (delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1] <= data.dist * data.dist) {
                // onApproach fires only on entering; the target must leave the distance before it
                // can fire again. approachCount goes up after the hook returns.
                if (!data.isInside) {
                    data.isInside = true
                    onApproach(data)
                    data.approachCount++
                }
                continue
            }
            // Leaving the distance re-arms detection for the next entry.
            data.isInside = false
        }
    }

    /**
     * Registers an approach detection target.
     */
    protected fun addApproach(data: ApproachData) {
        // The same data added twice is checked twice per tick, but isInside still lets onApproach
        // fire once per entry.
        approachList.add(data)
    }

    /**
     * Called when this actor comes within the distance of a registered target.
     */
    protected open fun onApproach(data: ApproachData) {
    }

    override fun toString(): String {
        return "ScriptArenaActor, id=$id"
    }

    /**
     * Approach detection target.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: SpineActor? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false
    )

    /**
     * Persistent event whose source is this script.
     */
    inner class ScriptEvent(type: String) : ActorEventDispatcher.Event(type, this@ScriptArenaActor, isPersistent = true)

    companion object
}
