/*
 * A goal for an arena actor: a place (x, z or a path point with a depth and a depth range, a level,
 * a radius), the way the actor faces there, an offset and distance, how strictly it is reached,
 * its priority, how many rounds it runs and whether it loops. Bound to the actor, it makes the
 * script that takes the actor there (none by default; createScript, createBehavior, createGoAction,
 * createCueScript and createActivity are one factory hook under the names its subclasses use), and
 * tells whether it is available now: a target made for a navigation node walks the actor to that
 * node. applyTo puts an actor at the place at once.
 */
package arena.script

import actions.WalkAction
import app.script.Script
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

    var actor: ArenaActor? = null
        private set

    var priority = 0
    var count = 0
    var looping = false
    /** The stretch of depth the actor may stand in at the target. */
    var minY = Float.NaN
    var maxY = Float.NaN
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

    fun setX(value: Float) { x = value }
    fun setZ(value: Float) { z = value }
    fun setDepth(value: Float) { depth = value }
    fun setLevel(value: Int) { level = value }
    fun setRadius(value: Int) { radius = value }
    fun setSpeed(value: Float) { speed = value }
    fun setDirection(value: Int) { direction = value }
    fun setOffset(value: Int) { offset = value }
    fun setDistance(value: Float) { distance = value }
    fun setPointIndex(value: Int) { pointIndex = value }
    fun getPointIndex(): Int = pointIndex
    fun setStrict(value: Boolean) { isStrict = value }
    fun setPrecise(value: Boolean) { isPrecise = value }
    fun setSolid(value: Boolean) { isSolid = value }
    fun setLoop(value: Boolean) { looping = value }

    open val script: Script?
        get() = createScript()

    open fun createScript(): Script? = createBehavior()

    open fun createBehavior(): Script? = createGoAction()

    protected open fun createGoAction(): Script? = createCueScript()

    open fun createCueScript(): Script? = createActivity()

    open fun createActivity(): Script? = if (node < 0) null else WalkToNode(node)

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }

    open fun isAvailable(): Boolean = true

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
