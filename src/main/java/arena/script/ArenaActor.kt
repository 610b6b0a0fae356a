/*
 * A Spine actor of an arena: it reaches the arena's navigation, events and walking graph, moves
 * through its controller, and offers its scripts the track, transition, depth and screen-edge
 * helpers they play and move it with.
 */
package arena.script

import app.grandma.ScriptOptions
import app.spine.ActivityParams
import app.spine.SpineActor
import app.script.Script
import geom.Direction
import geom.Span
import geom.Vector2
import geom.Vector3
import level.LevelModel
import landscape.NavGraph
import navigation.Navigation
import rs.core.task.BackgroundTask
import rs.lib.mp.pixi.InteractionEvent
import rs.lib.mp.gl.actor.SpineLoader
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spot.Spot.SpotKind
import village.human.SceneBase
import walk.Gait
import kotlin.random.Random

open class ArenaActor(val arena: Arena) : SpineActor(arena.view, SpineObject()) {
    /** A clip that replaces every transition while set. */
    class CustomTransition(val animationName: String)

    val controller = ActorController(this)

    val nav: Navigation
        get() = arena.resourceSource

    val navGraph: NavGraph
        get() = getContext().navGraph

    val events: ActorEventDispatcher
        get() = arena.events

    var customTransition: CustomTransition? = null

    /** Clips that show a direction of movement; switching between two of them plays a turn. */
    val directionalAnimations = HashSet<String>()

    var isStopRequested = false

    /** Horizontal offset the running clip moves the actor by; NaN when it moves by itself. */
    var xOffset = Float.NaN

    var isMoving = false
    var isRotating = false

    /** Finish clip commands on their complete event instead of at the next update. */
    private var autoFinish = false

    private var pseudoZ = Float.NaN

    var worldPosition: Vector3
        get() = Vector3(worldX, worldY, worldZ)
        set(value) {
            worldX = value.x
            worldY = value.y
            worldZ = value.z
        }

    fun isAutoFinish(): Boolean = autoFinish

    fun setAutoFinish(value: Boolean) {
        autoFinish = value
    }

    fun gaitAnimation(name: String): String = "$gaitName/$name"

    /** The gait it moves in; null for a gait named but never registered (the horse's trot: its clips go by the name alone). */
    val moveGait: Gait?
        get() = if (stance != null || gaitName in gaits) getCurrentGait() else null

    /**
     * The clip the actor moves with in its gait: a gait with its own clip or folder gives it
     * (resolveAnimationName: "bike/riding", the pig's "walk/slow/default"), a gait named by its
     * clip plays that (getMoveAnimationName: "mushrooms/walk"), the others their folder's clip
     * for the way the actor faces ("walk/default", "run/default").
     */
    fun getMoveAnimation(): String {
        val gait = moveGait
        return when {
            gait != null && (gait.getPrefix() != null || gait.getAnimationName() != null) -> resolveAnimationName(getWalkVariant())
            "/" in getMoveAnimationName() -> getMoveAnimationName()
            else -> gaitAnimation(getWalkVariant())
        }
    }

    /**
     * Loops the moving clip of the gait on track 0 (goes on with it when it plays already). When the
     * running scene or script refuses to let a walk replace the clip on track 0, that clip stays: a
     * loop goes on, a single clip plays out and the moving clip follows it.
     */
    fun playMoveAnimation(): SpineTrackEntry {
        val name = getMoveAnimation()
        val current = getTrack(0) ?: return startAnimation(0, name, true)
        return when {
            getFirstTrackName() == name -> current
            canPlayWalkAnim(getFirstTrackName()) -> startAnimation(0, name, true)
            current.loop -> current
            else -> addTrackAnimation(0, name, true)
        }
    }

    /** Asks the nearest scene (SceneBase) or grandma script (ScriptOptions), from the deepest sub script up. */
    private fun canPlayWalkAnim(baseAnim: String): Boolean {
        var s = getCurrentScript()
        while (s?.subScript != null) s = s.subScript
        while (s != null) {
            if (s is SceneBase) return s.canPlayWalkAnim(baseAnim)
            if (s is ScriptOptions) return !s.isAnimationBlocked(baseAnim)
            s = s.parent
        }
        return true
    }

    /** How distances of the actor's clips scale: with the actor. */
    fun getDistanceScale(): Float = getScale()

    /** The world x, at the actor's depth, just past the screen's edge on the side of [direction]. */
    fun getEdgeX(direction: Int): Float = getOffscreenX(direction)

    fun resetAnimation() {
        clearAllTracks()
        isMoving = false
        isRotating = false
    }

    /** Turns the content to the actor's direction. */
    fun resetDirection() {
        facing = direction
    }

    fun startAnimation(trackIndex: Int, name: String, loop: Boolean, timeScale: Float = 1f, delay: Float = 0f): SpineTrackEntry {
        val state = spineObject.getState()
        val entry = if (delay > 0f) {
            state.setEmptyAnimation(trackIndex, 0f)
            state.addAnimation(trackIndex, name, loop, delay)
        } else {
            state.setAnimation(trackIndex, name, loop)
        }
        entry.setTimeScale(timeScale)
        setTrackAnimation(trackIndex, name, entry)
        return entry
    }

    fun clearTrack(trackIndex: Int) {
        spineObject.getState().clearTrack(trackIndex)
        clearTrack2(trackIndex)
    }

    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    fun getPseudoZ(): Float = pseudoZ

    /** The depth the actor sorts by: its world z. */
    fun computePseudoZ(): Float = worldZ

    /** Whether the actor, moving along the screen direction, has left the view on that side. */
    fun isLeavingScreen(screenDirection: Vector2): Boolean {
        val p = landscapeView.camera.project(worldPosition)
        val half = getBounds().getWidth() / 2f
        return screenDirection.x > 0f && p.x - half > landscapeView.width ||
            screenDirection.x < 0f && p.x + half < 0f
    }

    /** Whether the actor has left the view on the side it faces. */
    fun isOutOfBounds(): Boolean = isLeavingScreen(Vector2(Direction.sign(direction), 0f))

    /** The world x, at the actor's depth, where it stands just outside the view on the side [direction] points to. */
    fun offscreenX(direction: Int): Float {
        val half = getBounds().getWidth() / 2f
        val imageX = if (direction == 1) -half else landscapeView.width + half
        return landscapeView.camera.worldXAt(imageX, worldZ)
    }

    /** The skeleton files the actor loads; the first names its skeleton. */
    private var skel: Array<String> = emptyArray()
    private var loopAnimation: String? = null
    private val loadListeners = ArrayList<(ArenaActor) -> Unit>()
    private var loadTask: BackgroundTask? = null

    fun setSkel(names: Array<String>) {
        skel = names
    }

    fun setSkeletonFiles(names: Array<String>) = setSkel(names)

    /** The asset package and the folder in it that hold the actor's skeleton files. */
    var packageName = ""
    var folder = ""

    /** Called with the actor once its load task has loaded it; setting it loads the actor (if nobody has yet). */
    var onInit: ((ArenaActor) -> Unit)? = null
        set(value) {
            field = value
            if (value != null && !isLoaded) load()
        }

    /** Called when the actor is given to its arena: a prop puts itself into the scene. */
    open fun onAddToArena() {}

    /** Puts the actor into the arena's scene unless it is there already: a prop by onAddToArena, any other actor by the arena. */
    fun attach() {
        if (parent != null) return
        onAddToArena()
        if (parent == null) arena.add(this)
    }

    private var zOrderUpdateEnabled = false

    /** Whether the actor's sorting depth follows its world z every tick. */
    fun setZOrderUpdateEnabled(value: Boolean) {
        zOrderUpdateEnabled = value
    }

    /** The folder and the asset package (atlas) of the actor's assets. */
    fun setAssetDir(value: String) {
        folder = value
    }

    fun setAtlasName(value: String) {
        packageName = value
    }

    fun setSkeletonNames(names: Array<String>) {
        setSkel(names)
        defaultPrefix = names.first().removeSuffix(".skel")
    }

    fun setDefaultAnimation(name: String) {
        setLoopAnimation(name)
    }

    /** The clip the actor loops as soon as it is loaded. */
    fun setLoopAnimation(name: String) {
        loopAnimation = name
    }

    /** Loads the actor once; the task it returns ends when the actor is loaded. */
    open fun load(): BackgroundTask {
        loadTask?.let { return it }
        return createLoadTask().also {
            loadTask = it
            it.start()
        }
    }

    fun isScriptRunning(): Boolean = getCurrentScript()?.isRunning == true

    /** Calls back once the actor is loaded, loading it now if nobody has started to. */
    fun addLoadListener(listener: (ArenaActor) -> Unit) {
        if (isLoaded) {
            listener(this)
            return
        }
        loadListeners.add(listener)
        if (loadTask == null) {
            createLoadTask().start()
        }
    }

    /** Loads the actor's skeleton (named by setSkel, else by the actor); then the actor is loaded. */
    open fun createLoadTask(): BackgroundTask = object : BackgroundTask() {
        override fun doStart() {
            val file = skel.firstOrNull() ?: "${getName()}.skel"
            spineObject.setSkeleton(if (folder.isEmpty()) file else "$folder/$file")
            SpineLoader.load(spineObject)
            isLoaded = true
            initSlots()
            onSpineLoaded()
            loopAnimation?.let { setAnimation(0, it, true) }
            changeEvent.dispatch(this@ArenaActor)
            val listeners = loadListeners.toList()
            loadListeners.clear()
            listeners.forEach { it(this@ArenaActor) }
            onInit?.invoke(this@ArenaActor)
            done()
        }
    }.also { loadTask = it }

    /** Calls back with the actor once it is loaded: the wait before a scene drives it. */
    fun whenReady(block: (ArenaActor) -> Unit) = addLoadListener(block)

    /** Stops what the actor is doing, so that a scene can take it over. */
    fun interrupt() = reset()

    /** A task that interrupts the actor; it is started at once, so a scene waiting on it goes on when it is done. */
    fun interruptTask(): BackgroundTask = object : BackgroundTask() {
        override fun doStart() {
            interrupt()
            done()
        }
    }.also { it.start() }

    /** The two-actor scene the actor was put in by the dispatcher. */
    private var interaction: Interaction? = null

    fun setInteraction(value: Interaction?) {
        interaction = value
    }

    fun getInteraction(): Interaction? = interaction

    /** The world x of the view's edge on the side of [direction] (1 left, 2 right) at the actor's depth. */
    fun edgeX(direction: Int): Float =
        landscapeView.camera.worldXAt(if (direction == 1) 0f else landscapeView.width, worldZ)

    /** The stretch of world x the view shows at the actor's depth. */
    fun viewRange(): Span = Span(edgeX(1), edgeX(2))

    /** Stops the actor where it is: it no longer moves or turns. */
    fun stop() {
        isMoving = false
        isRotating = false
    }

    /** The level (level.LevelModel) the actor was last put on. */
    var level = SpotKind.UNDEF
        private set

    /** Moves the actor onto the level's depth. */
    open fun setLevel(kind: SpotKind) {
        level = kind
        worldZ = LevelModel.level(kind).z
    }

    /** A random x on the actor's level. */
    fun placeRandomly() {
        val l = LevelModel.level(level)
        worldX = l.minX + Random.nextFloat() * (l.maxX - l.minX)
    }

    /** The stretch of x the actor may walk on its level. */
    fun walkRange(): Span = LevelModel.level(level).let { Span(it.minX, it.maxX) }

    fun show() {
        isVisible = true
    }

    /** Runs [s] once the actor is loaded (at once if it is; loading it if nobody has started to). */
    open fun startScript(s: Script) = addLoadListener { runScript(s) }

    fun isSpawnLocked(): Boolean = spawnLocked

    /** A task that ends once the actor is loaded (at once if it is). */
    fun createReadySignal(): BackgroundTask = object : BackgroundTask() {
        override fun doStart() {
            addLoadListener { done() }
        }
    }.also { it.start() }

    /** Whether the actor is shown on the stage. */
    fun isInScene(): Boolean = isVisible && isOnStage()

    fun enterScene() {
        isVisible = true
    }

    /** Brings the actor into the scene for a scene of its own: shown and spawn-locked. */
    fun spawn() {
        isVisible = true
        spawnLocked = true
    }

    /** The world x just out of view on [side] (1 left, 2 right) at the actor's depth. */
    fun getOffscreenX(side: Int): Float = getOffscreenXAt(side, worldZ)

    /** The world x just out of view on [side] (1 left, 2 right) at depth [z]. */
    fun getOffscreenXAt(side: Int, z: Float): Float {
        val camera = landscapeView.camera
        val half = getBounds().getWidth() * getScale() / 2f
        return if (side == 1) camera.worldXAt(-half, z) else camera.worldXAt(landscapeView.width + half, z)
    }

    /** Runs [s] and calls [onFinish] when it ends. */
    fun runScript(s: Script, onFinish: ((Script) -> Unit)?) {
        onFinish?.let { s.finishedEvent.once(it) }
        runScript(s)
    }


    // What the village humans (AbstractHuman) build on.

    /** How the actor moves: its clips carry it, or it glides at its speed. */
    enum class MoveMode { BY_ANIMATION, BY_SPEED }

    /** The turn side (leg) a walk turns on when no clip says otherwise. */
    open val defaultLayer: Int = 0

    /** Whether other actors walk around it. */
    open val isSolid: Boolean = false

    /** The track the actor's own layers start from (the body plays on track 0). */
    var trackIndex = 1
        private set

    var moveMode = MoveMode.BY_SPEED
        private set

    /** The distance under which a walk counts as arrived. */
    var minDistance = 0f
        private set

    /** Speed along x and z alone; NaN: the actor's speed. */
    var speedX = Float.NaN
        private set
    var speedZ = Float.NaN
        private set

    fun setTrackIndex(value: Int) {
        trackIndex = value
    }

    fun setSpeed(value: Float) {
        controller.speed = value
    }

    fun setSpeedX(value: Float) {
        speedX = value
    }

    fun setSpeedZ(value: Float) {
        speedZ = value
    }

    fun setMoveMode(value: MoveMode) {
        moveMode = value
    }

    fun setMinDistance(value: Float) {
        minDistance = value
    }

    /** Reloads a changed skeleton of a loaded actor. */
    fun invalidateSkeleton() {
        if (!isLoaded) return
        SpineLoader.load(spineObject)
        initSlots()
        onSpineLoaded()
    }

    /** Called once the skeleton is loaded, before the actor plays. */
    protected open fun initSlots() {}

    protected open fun onSpineLoaded() {}

    /** The screen angle the actor faces (0 right, 90 away from the viewer, 180 left, 270 towards it). */
    fun direction2(): Int {
        val a = getAngleAtFirstTrack()
        return if (direction == 2) (a + 360) % 360 else (180 - a + 360) % 360
    }

    /** The ground direction the actor faces. */
    open fun getFacingVector(): Vector2 = DirectionHelper.getDirectionVector(direction2()).normalize()

    /** The side (leg) as seen from the actor's facing. */
    fun getWalkTargetDirection(side: Int): Int = mirrorByDirection(side)

    /** The leg the next turn leads with. */
    fun setTurnFlagsFromTarget(leg: Int) {
        leadingLeg = leg
    }

    /** Picks the leg the next turn leads with; called every tick while the actor moves. */
    open fun updateTurnFlags() {
        setTurnFlagsFromTarget(getWalkTargetDirection(if (defaultLayer != 0) defaultLayer else 1))
    }

    /** The leg whose frames a mirrored clip starts from. */
    val mirrorShift: Int
        get() = getCurrentDirectionalLeg()

    /** Queues [name] on [trackIndex] after the clip there (at once when the track is empty). */
    fun addTrackAnimation(trackIndex: Int, name: String, loop: Boolean = false, reverse: Boolean = false, trackTime: Float = Float.NaN): SpineTrackEntry {
        val state = spineObject.getState()
        val entry = if (state.getCurrent(trackIndex) == null) state.setAnimation(trackIndex, name, loop) else state.addAnimation(trackIndex, name, loop, 0f)
        if (reverse) entry.setTimeScale(-1f)
        if (!trackTime.isNaN()) entry.trackTime = trackTime
        setTrackAnimation(trackIndex, name, entry)
        return entry
    }

    /** Whether a flip can play as a clip now: the skeleton is loaded and the actor plays. */
    fun canFlip(): Boolean = isLoaded && isPlayState()

    /** Runs [block] once the actor's script has stopped (at once when none runs). */
    fun afterScriptStop(block: () -> Unit) {
        val s = getCurrentScript()
        if (s == null || !s.isRunning) block() else s.finishedEvent.once { block() }
    }

    /** Stops the actor's script. */
    fun stopScript() {
        getCurrentScript()?.let { if (it.isRunning) it.cancel() }
    }


    /** Told each clip [data] the track queue starts on [trackIndex], before the track records it. */
    open fun doTrackComplete(trackIndex: Int, data: ActivityParams, entry: SpineTrackEntry?) {}

    private var stageAdded = false

    /** Called when the arena adds the actor to its scene. */
    open fun doStageAdded() {
        stageAdded = true
    }

    /** Called when the actor leaves the scene for good. */
    open fun doStageRemoved() {
        stageAdded = false
    }

    /** Called when the user taps the actor. */
    open fun doTap(e: InteractionEvent) {}

    override fun exited() {
        super.exited()
        doExited()
    }

    protected open fun doExited() {}

    override fun dispose() {
        if (stageAdded) doStageRemoved()
        super.dispose()
    }

    override fun tick(delta: Long) {
        if (isMoving) updateTurnFlags()
        if (zOrderUpdateEnabled) setPseudoZ(computePseudoZ())
        super.tick(delta)
    }


    fun getWorldPositionXZ(): Vector2 = Vector2(worldX, worldZ)

    /** The actor's depth in the landscape's distance units (what the light is computed for). */
    fun getDistanceMeters(): Float = worldZ / landscapeView.camera.focalLength

    /** Whether the actor is in the arena's scene. */
    fun isAttached(): Boolean = parent != null

    /** Takes the actor out of the scene. */
    fun detach() {
        parent?.removeChild(this)
    }

    /** The ground offset of [length] along the heading [angle] (degrees, 0 right, 90 away). */
    fun angleToDelta(angle: Int, length: Float): Vector2 = DirectionHelper.getDirectionVector(angle).normalize().times(length)

    /** How the view maps ground x to screen x: its near depth (the bottom edge) and both ways. */
    inner class ViewProjection {
        private val camera get() = landscapeView.camera

        fun getNearZ(): Float = camera.zForImageY(landscapeView.height)

        fun toWorldX(screenX: Float, z: Float): Float = camera.worldXAt(screenX, z)

        fun toScreenX(x: Float, z: Float): Float = camera.centerX + x * camera.focalLength / z
    }

    fun getProjection(): ViewProjection = ViewProjection()

    /** The world x of the view's side (1 left, 2 right) at depth [z]. */
    fun getViewportSideWorldXAtZ(side: Int, z: Float): Float =
        landscapeView.camera.worldXAt(if (side == 1) 0f else landscapeView.width, z)

    /** Stops the actor's script and activity, so that it can be launched again. */
    open fun reset() {
        // A script that resets its actor as it starts (to set it up afresh) keeps running.
        getCurrentScript()?.let { if (it.isRunning && !it.isStarting) it.cancel() }
        resetActivityIfNeeded()
    }
}
