/*
 * The stage that arena actors play on. Attached to a landscape, it initializes and then runs
 * doAfterAttach, where subclasses create their actors; tick moves every actor on the spine stage
 * (its animation and its script) and the event bus's delayed posts forward.
 */
package arena.script

import engine.Engine as EngineClock
import app.launcher.Launcher
import common.Counts
import creature.Ticker
import ranges.FloatRange
import rs.core.event.Signal
import landscape.LandscapePart
import landscape.LandscapeView
import navigation.Navigation
import rs.lib.mp.pixi.Container
import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.RsSpineManager
import sound.SoundManager
import yo.lib.gl.GlRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/** Appear/disappear, pause, detach and dispose reach a subclass through its do* hooks. */
open class Arena {
    /** What runs the arena: the thread its deferred work is posted to. */
    class Engine {
        val threadController: ThreadController = ThreadManager.getMainThread()
    }

    /** What shows the arena: whether it offers its own buttons. */
    class Host {
        class Buttons {
            private var enabled = false

            fun isEnabled(): Boolean = enabled

            fun setEnabled(value: Boolean) {
                enabled = value
            }
        }

        val buttons = Buttons()
    }

    lateinit var landscape: Landscape
        private set

    val view: LandscapeView
        get() = landscape.view

    /** The navigation points the arena's actors are placed on. */
    open val resourceSource: Navigation = Navigation()

    /** Holds the landscape for the actors once attached; a subclass may hold more. */
    open val contextHolder: Launcher by lazy { Launcher(resourceSource) }

    var name = "arena"
    val engine = Engine()
    val host = Host()
    val soundManager = SoundManager()
    lateinit var spineManager: RsSpineManager

    val renderer: GlRenderer
        get() = landscape.renderer

    var isDisposed = false
        private set
    private var enabled = false
    private var paused = false

    val events = ActorEventDispatcher()
    val eventBus = EventBus()

    /** Moves the arena's side scripts on with arena time. */
    val ticker = Ticker()

    /** Fires with each tick's delta (ms). */
    val onTick = Signal<Long>()
    val world = ArenaWorld()

    val container: Container by lazy { createContainer() as Container }

    val spineStage: Container
        get() = container

    val scene: Container
        get() = container

    fun attach(landscape: Landscape) {
        this.landscape = landscape
        initialize()
        doAfterAttach()
    }

    val isAttached: Boolean
        get() = this::landscape.isInitialized

    fun isPlay(): Boolean = !paused

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        doPauseChange(value)
    }

    fun appear() {
        doAppear()
        landscape.disappearTime = 0L
    }

    /** Remembers when the landscape went out of sight, for doAppear to measure the time away. */
    fun disappear() {
        landscape.disappearTime = Counts.now()
        doDisappear()
    }

    fun detach() {
        doDetach()
    }

    fun dispose() {
        doDispose()
    }

    fun add(actor: DisplayObject) {
        container.addChild(actor)
        (actor as? ArenaActor)?.doStageAdded()
    }

    /** Adds a scenery part to the landscape; it is attached with the landscape's parts. */
    fun add(part: LandscapePart) {
        landscape.view.rootPart.add(part)
    }

    /** The world x the view shows at depth [z]. */
    fun getXRange(z: Float): FloatRange {
        val view = landscape.view
        return FloatRange(view.camera.worldXAt(0f, z), view.camera.worldXAt(view.width, z))
    }

    fun tick(delta: Long) {
        EngineClock.advance(delta)
        eventBus.tick(delta)
        ticker.tick(delta)
        onTick.dispatch(delta)
        for (child in container.getChildren().toList()) {
            // An actor an earlier one took off the scene or disposed in this tick is not moved on.
            if (child.parent === container && !child.isDisposed()) (child as? LandscapeActor)?.tick(delta)
        }
    }

    protected open fun createContainer(): DisplayObject = Container()
    protected open fun initialize() {}
    protected open fun doAfterAttach() {}
    protected open fun doAppear() {}
    protected open fun doDisappear() {}
    protected open fun doPauseChange(paused: Boolean) {}
    protected open fun doDetach() {}

    protected open fun doDispose() {
        isDisposed = true
        container.dispose()
    }

    /** The landscape's info changed (its manifest was read again, say). */
    open fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {}

    /**
     * Starts the action named "id" or "group/id" (a village scene, say); false when the arena
     * knows no such action. A plain arena knows none.
     */
    open fun dispatchAction(name: String?): Boolean = false
}
