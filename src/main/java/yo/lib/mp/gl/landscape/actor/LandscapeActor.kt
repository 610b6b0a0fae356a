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
import physics.PhysicsProvider
import rs.lib.mp.pixi.Path

open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    private var runningScript: Script? = null
    private val boundsRect = Rectangle()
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

    fun getScript(): Script? = runningScript

    fun getCurrentScript(): Script? = runningScript

    /** The same as getScript(), getCurrentScript() and getBounds(), for callers that read properties. */
    @get:JvmName("scriptValue")
    val script: Script?
        get() = runningScript

    @get:JvmName("currentScriptValue")
    val currentScript: Script?
        get() = runningScript

    @get:JvmName("boundsValue")
    val bounds: Rectangle
        get() = boundsRect

    /** Cancels the running script, then starts [s] as this actor's script. */
    open fun runScript(s: Script) {
        runningScript?.let { if (it.isRunning) it.cancel() }
        runningScript = s
        // Once it ends the actor has no script until the next one is run.
        s.finishedEvent.once { if (runningScript === s) runningScript = null }
        if (s is landscape.ActorScript) s.actor = this
        s.start()
    }

    /** Moves the content's animation and then the script on by [delta] ms. */
    open fun tick(delta: Long) {
        (content as? SpineObject)?.update(delta / 1000f)
        runningScript?.let { if (it.isRunning) it.advance(delta) }
        // The actors it draws itself hang off it, not off the stage, so the arena does not move them on.
        for (dob in dobsDrawnByMyself.toList()) (dob as? LandscapeActor)?.tick(delta)
    }

    fun getBounds(): Rectangle = boundsRect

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

    // physics: the actor's body in the engine's physics world (a convex shape or a rope of points)

    private var coordinateSpace = 0
    private val physicsBodies = ArrayList<Long>()
    private val physicsJoints = ArrayList<Long>()

    /** 0: the actor's own space, 1: world coordinates. */
    fun setCoordinateSpace(value: Int) {
        coordinateSpace = value
    }

    fun getPhysicsBody(): List<Number> = physicsBodies

    /** A rigid body at the actor's place (density, friction, restitution, damping and centre offset x, y). */
    fun addConvexShape(density: Float, friction: Float, restitution: Float, damping: Float, offsetX: Float, offsetY: Float) {
        physicsBodies.add(PhysicsProvider.getEngine().getWorld().createBody(worldX + offsetX, worldY + offsetY))
    }

    /**
     * A rope through the points of the actor's path, [length] long: a body per point and a joint
     * between each two; the first (and, if [fixedEnd], the last) point is held. Returns the joints.
     */
    fun addRopeShape(length: Float, mass: Float, gravity: Vector2, friction: Float, fixedStart: Boolean, fixedEnd: Boolean = false): List<Number> {
        val world = PhysicsProvider.getEngine().getWorld()
        val points = (content as Path).getPoints()
        val segment = if (points.size > 1) length / (points.size - 1) else 0f
        val joints = ArrayList<Long>()
        points.forEachIndexed { i, p ->
            physicsBodies.add(world.createBody(p.x, p.y))
            if (i > 0) joints.add(world.createJoint(physicsBodies[physicsBodies.size - 2], physicsBodies.last(), segment))
        }
        physicsJoints.addAll(joints)
        return joints
    }

    /** Joins body [index] of this actor to body [otherIndex] of [other] at the given anchors. */
    fun addJointBall(other: LandscapeActor, index: Int, otherIndex: Int, anchor: Vector2, otherAnchor: Vector2) {
        val world = PhysicsProvider.getEngine().getWorld()
        val a = physicsBodies[index]
        val b = other.physicsBodies[otherIndex]
        physicsJoints.add(world.createJoint(a, b, anchor.minus(otherAnchor).length()))
    }

    fun applyTorque(torque: Float) {
        physicsBodies.firstOrNull()?.let { PhysicsProvider.getEngine().getWorld().applyTorque(it, torque) }
    }

    /** Takes the actor's bodies and joints out of the physics world. */
    fun removeShape() {
        val world = PhysicsProvider.getEngine().getWorld()
        (physicsBodies + physicsJoints).forEach { world.remove(it) }
        physicsBodies.clear()
        physicsJoints.clear()
    }
}
