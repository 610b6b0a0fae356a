/*
 * A Spine actor of an arena: it reaches the arena's navigation, events and walking graph, moves
 * through its controller, and offers its scripts the track, transition, depth and screen-edge
 * helpers they play and move it with.
 */
package arena.script

import app.spine.SpineActor
import app.script.Script
import geom.Span
import geom.Vector2
import geom.Vector3
import level.LevelModel
import landscape.NavGraph
import navigation.Navigation
import rs.core.task.BackgroundTask
import rs.lib.mp.gl.actor.SpineLoader
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spot.Spot.SpotKind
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

    /** The skeleton files the actor loads; the first names its skeleton. */
    private var skel: Array<String> = emptyArray()
    private var loopAnimation: String? = null
    private val loadListeners = ArrayList<(ArenaActor) -> Unit>()
    private var loadTask: BackgroundTask? = null

    fun setSkel(names: Array<String>) {
        skel = names
    }

    /** The clip the actor loops as soon as it is loaded. */
    fun setLoopAnimation(name: String) {
        loopAnimation = name
    }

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
            spineObject.setSkeleton(skel.firstOrNull() ?: "${getName()}.skel")
            SpineLoader.load(spineObject)
            isLoaded = true
            loopAnimation?.let { setAnimation(0, it, true) }
            changeEvent.dispatch(this@ArenaActor)
            val listeners = loadListeners.toList()
            loadListeners.clear()
            listeners.forEach { it(this@ArenaActor) }
            done()
        }
    }.also { loadTask = it }

    /** Calls back with the actor once it is loaded: the wait before a scene drives it. */
    fun whenReady(block: (ArenaActor) -> Unit) = addLoadListener(block)

    /** Stops what the actor is doing, so that a scene can take it over. */
    fun interrupt() = reset()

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

    fun show() {
        isVisible = true
    }

    fun startScript(s: Script) = runScript(s)

    /** Runs [s] and calls [onFinish] when it ends. */
    fun runScript(s: Script, onFinish: (Script) -> Unit) {
        s.finishedEvent.once(onFinish)
        runScript(s)
    }

    /** Stops the actor's script and activity, so that it can be launched again. */
    open fun reset() {
        getCurrentScript()?.let { if (it.isRunning) it.cancel() }
        resetActivityIfNeeded()
    }
}
