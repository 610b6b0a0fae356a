/*
 * A goal for an arena actor: bound to the actor, it offers the script that takes the actor there
 * (none by default), and tells whether it is available now. A goal point (x, z) is walked to before
 * the scene the target makes; an entrance (start x/z, facing, spot kind, walking in from the edge)
 * places the actor before its owner script runs.
 */
package arena.script

import app.action.MoveToAction
import app.script.Script
import creature.LevelActor
import geom.Vector2
import landscape.ActorScript
import spot.Spot

open class ScriptTarget() {
    private var goal: Vector2? = null
    var pathEnabled = false
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var direction = 0
    private var spotKind: Spot.SpotKind? = null
    private var autoFacing = false
    private var walkIn = false

    constructor(x: Float, z: Float) : this() {
        goal = Vector2(x, z)
    }

    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    var actor: ArenaActor? = null
        private set

    /** The walk to the goal point if there is one, then the owner's or the created script. */
    open val script: Script?
        get() {
            val next = ownerScript() ?: createScript()
            val point = goal ?: return next
            return object : ActorScript("walk_to") {
                override fun onStart() {
                    val a = actor as ArenaActor
                    addCommand(MoveToAction(Vector2(point.x, if (point.y.isNaN()) a.worldZ else point.y)))
                    if (next != null) {
                        if (next is ActorScript) next.actor = a
                        addScript(next)
                    }
                }
            }
        }

    open fun bind(actor: ArenaActor) {
        this.actor = actor
        if (!startX.isNaN()) actor.worldX = startX
        if (!startZ.isNaN()) actor.worldZ = startZ
        if (direction != 0) actor.direction = direction
        if (autoFacing && goal != null) actor.direction = if (goal!!.x < actor.worldX) 1 else 2
        val kind = spotKind
        if (kind != null && actor is LevelActor) actor.spotKind = kind
        if (walkIn && actor is LevelActor) actor.enterFromEdge()
    }

    /** The scene the actor plays once at the target. */
    open fun createScript(): Script? = null

    /** Sets the goal's x; its depth stays the actor's unless given. */
    fun setX(value: Float) {
        goal = Vector2(value, goal?.y ?: Float.NaN)
    }

    /** Has the actor walk in from the edge of the view behind it. */
    fun setWalkIn(value: Boolean) {
        walkIn = value
    }

    /** The script this target is the entrance of, if any. */
    open fun ownerScript(): Script? = null

    fun setStartX(value: Float) {
        startX = value
    }

    fun setStartZ(value: Float) {
        startZ = value
    }

    fun getDirection(): Int = direction

    fun setDirection(value: Int) {
        direction = value
    }

    fun getSpotKind(): Spot.SpotKind = spotKind ?: Spot.SpotKind.UNDEF

    fun setSpotKind(value: Spot.SpotKind) {
        spotKind = value
    }

    fun setAutoFacing(value: Boolean) {
        autoFacing = value
    }

    open fun isAvailable(): Boolean = true
}
