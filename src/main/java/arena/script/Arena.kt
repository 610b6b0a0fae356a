/*
 * The stage that arena actors play on. Attached to a landscape, it initializes and then runs
 * doAfterAttach, where subclasses create their actors; tick moves every actor on the spine stage
 * (its animation and its script) and the event bus's delayed posts forward.
 */
package arena.script

import landscape.LandscapeView
import navigation.Navigation
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class Arena {
    lateinit var landscape: Landscape
        private set

    val view: LandscapeView
        get() = landscape.view

    /** The navigation points the arena's actors are placed on. */
    open val resourceSource: Navigation = Navigation()

    val events = ActorEventDispatcher()
    val eventBus = EventBus()
    val world = ArenaWorld()

    val container: Container by lazy { createContainer() as Container }

    val spineStage: Container
        get() = container

    fun attach(landscape: Landscape) {
        this.landscape = landscape
        initialize()
        doAfterAttach()
    }

    fun isAttached(): Boolean = this::landscape.isInitialized

    fun add(actor: DisplayObject) {
        container.addChild(actor)
    }

    fun tick(delta: Long) {
        eventBus.tick(delta)
        for (child in container.getChildren().toList()) {
            (child as? LandscapeActor)?.tick(delta)
        }
    }

    protected open fun createContainer(): DisplayObject = Container()
    protected open fun initialize() {}
    protected open fun doAfterAttach() {}
}
