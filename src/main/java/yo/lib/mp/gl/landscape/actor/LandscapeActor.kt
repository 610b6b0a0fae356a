/*
 * An actor that lives in a landscape view: it reaches the landscape, its context and projector,
 * runs one script at a time (tick moves its content's animation and then the script on), keeps
 * its bounds and the display objects it draws itself, and flips, scales and projects its content.
 */
package yo.lib.mp.gl.landscape.actor

import app.script.Script
import arena.script.Landscape
import geom.Rectangle
import geom.Vector2
import landscape.LandscapeProjector
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.gl.landscape.context.LandscapeContext
import kotlin.math.abs

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    private var script: Script? = null
    private val bounds = Rectangle()
    private val dobsDrawnByMyself = ArrayList<DisplayObject>()
    private var projected = true
    private var playState = true
    private var scriptCancellingBeforeDispose = false

    /** Whether leaving the scene disposes the actor. */
    var toDisposeOnExit = true

    fun getLandscape(): Landscape = landscapeView.landscape

    fun getContext(): LandscapeContext = landscapeView.getContext()

    fun getProjector(): LandscapeProjector? = landscapeView.projector

    fun requireProjector(): LandscapeProjector = checkNotNull(getProjector())

    fun getScript(): Script? = script

    fun getCurrentScript(): Script? = script

    /** Cancels the running script, then starts [s] as this actor's script. */
    open fun runScript(s: Script) {
        script?.let { if (it.isRunning) it.cancel() }
        script = s
        // Once it ends the actor has no script until the next one is run.
        s.finishedEvent.once { if (script === s) script = null }
        if (s is landscape.ActorScript) s.actor = this
        s.start()
    }

    /** Moves the content's animation and then the script on by [delta] ms. */
    open fun tick(delta: Long) {
        (content as? SpineObject)?.update(delta / 1000f)
        script?.let { if (it.isRunning) it.advance(delta) }
    }

    fun getBounds(): Rectangle = bounds

    open fun doAfterHitRectChange() {}

    fun getDobsDrawnByMyself(): MutableList<DisplayObject> = dobsDrawnByMyself

    fun setFlipX(flip: Boolean) {
        val scaleX = abs(content.scaleX)
        content.scaleX = if (flip) -scaleX else scaleX
    }

    fun setProjected(value: Boolean) {
        projected = value
    }

    fun isProjected(): Boolean = projected

    fun getWorldPositionXY(): Vector2 = Vector2(worldX, worldY)

    /** Places the actor on the ground at (x, z) = (p.x, p.y). */
    fun setWorldPositionXZ(p: Vector2) {
        worldX = p.x
        worldZ = p.y
    }

    /** The perspective scale at the actor's depth. */
    fun getZScale(): Float = landscapeView.camera.focalLength / worldZ

    /** The actor's scale on screen: its own scale times the view's and the depth's. */
    fun getScreenScale(): Float = getScale() * requireProjector().getTransform().getScale() * getZScale()

    fun applyColorTransform() {
        (content as? SpineObject)?.applyColorTransform()
    }

    fun isPlayState(): Boolean = playState

    fun setPlayState(value: Boolean) {
        if (playState == value) return
        playState = value
        doPlayStateChange(value)
    }

    protected open fun doPlayStateChange(isPlay: Boolean) {}

    fun setScriptCancellingBeforeDispose(value: Boolean) {
        scriptCancellingBeforeDispose = value
    }
}
