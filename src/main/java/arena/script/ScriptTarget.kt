/*
 * A goal for an arena actor: a place (x, z or a path point with a depth and a depth range, a level,
 * a radius), the way the actor faces there, an offset and distance, how strictly it is reached, its
 * priority, its offsets, how many rounds it runs and whether it loops. Bound to the actor, it makes
 * the script that takes the actor there (none by default; createScript, createBehavior,
 * createGoAction, createCueScript and createActivity are one factory hook under the names its
 * subclasses use), and tells whether it is available now (while enabled): a target made for a
 * navigation node walks the actor to that node. A goal point (x, z) is walked to before the scene
 * the target makes; an entrance (start x/z, facing, spot kind, walking in from the edge) places the
 * actor when it is bound; a location (a node) given to a target with an owner script is walked to
 * before that script. applyTo puts an actor at the place at once.
 */
package arena.script

import actions.WalkAction
import app.action.MoveToAction
import app.script.Script
import creature.LevelActor
import geom.Vector2
import landscape.ActorScript
import rs.lib.mp.gl.actor.Actor
import spot.Spot

open class ScriptTarget() {
    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    constructor(x: Float, level: Spot.SpotKind) : this() {
        this.x = x
        this.level = level.id
    }

    /** The navigation node to walk to, or -1. */
    private var node = -1

    constructor(node: Int) : this() {
        this.node = node
    }

    constructor(x: Float, z: Float) : this() {
        this.x = x
        this.z = z
    }

    var actor: ArenaActor? = null
        private set

    var priority = 0
    var count = 0
    var looping = false
    /** The stretch of depth the actor may stand in at the target. */
    var minY = Float.NaN
    var maxY = Float.NaN
    var offsetX = 0f
    var offsetY = 0f
    var isEnabled = true
    private var layerOffset = 0
    private var x = Float.NaN
    private var z = Float.NaN
    private var depth = 0f
    private var level = -1
    private var radius = 0
    private var speed = 0f
    private var direction = 0
    private var offset = 0
    private var distance = Float.NaN
    private var pointIndex = -1
    private var isStrict = false
    private var isPrecise = false
    private var isSolid = false
    var pathEnabled = false
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var spotKind: Spot.SpotKind? = null
    private var autoFacing = false
    private var walkIn = false
    var isExclusive = false
        private set

    fun setX(value: Float) { x = value }
    fun setZ(value: Float) { z = value }
    fun setDepth(value: Float) { depth = value }
    fun setLevel(value: Int) { level = value }
    fun setRadius(value: Int) { radius = value }
    open fun setSpeed(value: Float) { speed = value }
    fun setDirection(value: Int) { direction = value }
    fun setOffset(value: Int) { offset = value }
    fun setDistance(value: Float) { distance = value }
    fun getDistance(): Float = distance
    fun setPointIndex(value: Int) { pointIndex = value }
    fun getPointIndex(): Int = pointIndex
    fun setStrict(value: Boolean) { isStrict = value }
    fun setPrecise(value: Boolean) { isPrecise = value }
    fun setSolid(value: Boolean) { isSolid = value }
    fun setLoop(value: Boolean) { looping = value }
    /** The navigation node the actor walks to before the owner's script (a location of the village). */
    fun setLocation(value: Int) { node = value }
    /** Whether the place takes one actor at a time. */
    open fun setExclusive(value: Boolean) { isExclusive = value }

    /** The landscape point of the target: pointIndex under the name scenes use. */
    var frameIndex: Int
        get() = pointIndex
        set(value) { pointIndex = value }

    /** The node a scene starts from, the seat it aims at and how near others may come. */
    var sourceLsId = -1
    var targetLsId = Float.NaN
    var avoidThreshold = 0f
    private var duration = Float.NaN
    private var layer = 0
    private var path: Vector2? = null

    fun setDuration(value: Float) { duration = value }
    fun setLayer(value: Int) { layer = value }
    /** The way from the target's point to the next one. */
    fun setPath(value: Vector2) { path = value }
    fun setLayerOffset(value: Int) { layerOffset = value }

    /**
     * The walk to the goal point if there is one, then the owner's or the created script (at an exclusive
     * place, only if it is still available on arrival). (Not a
     * property named script: the cat's targets keep their own script under that name.)
     */
    fun buildScript(): Script? {
        val owner = ownerScript()
        val next = owner ?: createScript()
        if (x.isNaN() && (owner == null || node < 0)) return next
        val goalX = x
        val goalZ = z
        val goalNode = node
        return object : ScriptArenaActor("walk_to") {
            override fun onStart() {
                super.onStart()
                val a = actor as ArenaActor
                val goal = if (goalX.isNaN()) a.nav.getNode(goalNode).position else Vector2(goalX, if (goalZ.isNaN()) a.worldZ else goalZ)
                addCommand(MoveToAction(goal))
                if (next != null) {
                    if (next is ActorScript) next.actor = a
                    // An exclusive place taken by another while the actor walked there ends the visit.
                    if (this@ScriptTarget.isExclusive) addCallback { if (!this@ScriptTarget.isAvailable()) finish() }
                    addScript(next)
                }
            }
        }
    }

    /** The script this target is the entrance of, if any. */
    open fun ownerScript(): Script? = owner

    /** The same as ownerScript, under the name scenes override. */
    open val owner: Script?
        get() = null

    /** Has the actor walk in from the edge of the view behind it. */
    fun setWalkIn(value: Boolean) {
        walkIn = value
    }

    fun setStartX(value: Float) {
        startX = value
    }

    fun getStartX(): Float = startX

    fun setStartZ(value: Float) {
        startZ = value
    }

    fun getDirection(): Int = direction

    fun getSpeed(): Float = speed

    fun getX(): Float = x

    fun getSpotKind(): Spot.SpotKind = spotKind ?: Spot.SpotKind.UNDEF

    fun setSpotKind(value: Spot.SpotKind) {
        spotKind = value
    }

    fun setAutoFacing(value: Boolean) {
        autoFacing = value
    }

    open fun createScript(): Script? = createBehavior()

    open fun createBehavior(): Script? = createGoAction()

    protected open fun createGoAction(): Script? = createCueScript()

    open fun createCueScript(): Script? = createActivity()

    open fun createActivity(): Script? = if (node < 0) null else WalkToNode(node)

    open fun bind(actor: ArenaActor) {
        this.actor = actor
        if (!startX.isNaN()) actor.worldX = startX
        if (!startZ.isNaN()) actor.worldZ = startZ
        if (direction != 0) actor.direction = direction
        if (autoFacing && !x.isNaN()) actor.direction = if (x < actor.worldX) 1 else 2
        val kind = spotKind
        if (kind != null && actor is LevelActor) actor.spotKind = kind
        if (walkIn && actor is LevelActor) actor.enterFromEdge()
    }

    open fun isAvailable(): Boolean = isEnabled

    /** Puts [actor] at the target's place at once: its x and z (where set) and its facing. */
    fun applyTo(actor: Actor) {
        if (!x.isNaN()) actor.worldX = x
        if (!z.isNaN()) actor.worldZ = z
        if (direction != 0) actor.direction = direction
    }

    private class WalkToNode(private val node: Int) : ScriptArenaActor("walk_to_$node") {
        override fun onStart() {
            super.onStart()
            addCommand(WalkAction(node))
        }
    }
}
