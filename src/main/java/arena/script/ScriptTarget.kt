/*
 * A goal for an arena actor: a place (x, z or a path point with a depth and a depth range, a level,
 * a radius), the way the actor faces there, an offset and distance, how strictly it is reached,
 * its priority, how many rounds it runs and whether it loops; it is available while enabled. Bound to the actor, it offers the script that the
 * actor runs there (createScript; none by default), and tells whether it is available now.
 * applyTo puts an actor at the place at once.
 */
package arena.script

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
    fun setLayerOffset(value: Int) { layerOffset = value }

    open val script: Script?
        get() = createScript()

    open fun createScript(): Script? = null

    open fun bind(actor: ArenaActor) {
        this.actor = actor
    }

    open fun isAvailable(): Boolean = isEnabled

    /** Puts [actor] at the target's place at once: its x and z (where set) and its facing. */
    fun applyTo(actor: Actor) {
        if (!x.isNaN()) actor.worldX = x
        if (!z.isNaN()) actor.worldZ = z
        if (direction != 0) actor.direction = direction
    }
}
