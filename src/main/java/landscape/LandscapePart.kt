/*
 * A part of a landscape: a named piece of its display tree (a child container of its parent's
 * container, found or made as a placeholder when the art has none, on attach) at a distance in metres, with child
 * parts. Attaching a part to a landscape initialises it once (doInit), then doAttach, then its
 * children; while attached it hears the context's changes (doLandscapeContextChange) and the
 * landscape's play state (doPlay). Detaching runs the other way; dispose detaches and disposes.
 */
package landscape

import rs.core.event.Event
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

open class LandscapePart(val name: String? = null) {
    var parent: LandscapePart? = null
        private set
    val children = ArrayList<LandscapePart>()
    private var landscape: LandscapeView2? = null
    internal var ownContainer: DisplayObjectContainer? = null
    private var distance = Float.NaN
    private var viewDistance = Float.NaN
    var isInitialized = false
        private set
    val isAttached: Boolean
        get() = landscape != null
    private val contextListener = EventListener<Event> { doLandscapeContextChange(it.data as LandscapeContextDelta) }

    fun add(part: LandscapePart) {
        part.parent = this
        children.add(part)
        landscape?.let { part.attach(it) }
    }

    fun setViewDistance(value: Float) {
        viewDistance = value
    }

    fun setDistance(value: Float) {
        distance = value
    }

    /** The part's own distance, else its parent's, else its parent's view distance. */
    fun getDistance(): Float {
        if (!distance.isNaN()) return distance
        val p = parent ?: return Float.NaN
        return p.getDistance().takeUnless { it.isNaN() } ?: p.viewDistance
    }

    fun getLandscape(): LandscapeView2 = checkNotNull(landscape) { "part not attached: $name" }

    fun getLandscapeContext(): LandscapeContext = getLandscape().context

    fun getView(): LandscapeView = getLandscape().getMainView()

    fun requireView(): LandscapeView = getView()

    fun getScale(): Float = getView().getLandScale()

    fun getVectorScale(): Float = getView().getPixelScale() * getView().getLandScale()

    fun isPlay(): Boolean = landscape?.isPlay ?: false

    fun getContainer(): DisplayObjectContainer {
        ownContainer?.let { return it }
        val parentContainer = checkNotNull(parent) { "part has no parent: $name" }.getContainer()
        if (name == null) return parentContainer
        val child = parentContainer.getChildByNameOrNull(name) as? DisplayObjectContainer
            ?: Container().also { it.setName(name); parentContainer.addChild(it) }
        ownContainer = child
        return child
    }

    internal fun attach(landscape: LandscapeView2) {
        this.landscape = landscape
        getContainer()
        if (!isInitialized) {
            isInitialized = true
            doInit()
        }
        doAttach()
        landscape.context.onChange.add(contextListener)
        for (child in children.toList()) child.attach(landscape)
    }

    internal fun detach() {
        if (landscape == null) return
        for (child in children.reversed()) child.detach()
        getLandscapeContext().onChange.remove(contextListener)
        doDetach()
        landscape = null
    }

    internal fun play(value: Boolean) {
        doPlay(value)
        for (child in children) child.play(value)
    }

    fun dispose() {
        detach()
        for (child in children) child.dispose()
        doDispose()
    }

    protected open fun doInit() {
    }

    protected open fun doAttach() {
    }

    protected open fun doDetach() {
    }

    protected open fun doDispose() {
    }

    protected open fun doPlay(z: Boolean) {
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
    }
}
