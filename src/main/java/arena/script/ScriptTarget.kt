/*
 * A goal for an arena actor: bound to the actor, it offers the script that takes the actor there
 * (none by default), and tells whether it is available now. A goal point (x, z) is walked to; an
 * entrance (start x/z, facing, spot kind) places the actor before its owner script runs.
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

    constructor(x: Float, z: Float) : this() {
        goal = Vector2(x, z)
    }

    /** A place at the target: its id and how many actors it holds. */
    class Slot(val id: Int, val count: Int = 1)

    var actor: ArenaActor? = null
        private set

    open val script: Script?
        get() = ownerScript() ?: goal?.let { point ->
            object : ActorScript("walk_to") {
                override fun onStart() {
                    addCommand(MoveToAction(point))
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
