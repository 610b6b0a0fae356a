/*
 * One step of a wander: the actor walks to a point, a navigation node plus an offset, or one step ahead. A turn
 * direction, when given, is faced before the step. By default the actor keeps facing as it was
 * and stays at its depth; allowTurn lets it turn toward the point, allowDiagonal lets it change
 * depth on the way.
 */
package actions

import geom.Vector2

open class StepAction(private val node: Int = -1, offset: Vector2 = Vector2(0f)) : WalkAction(node, offset) {
    override val name: String
        get() = "step"

    private var point: Vector2? = null
    private var turnDirection = 0
    private var allowDiagonal = false

    constructor(destination: Vector2) : this() {
        point = destination
    }

    init {
        setKeepDirection(true)
    }

    fun setTarget(value: Vector2) {
        point = value
    }

    fun setTurnDirection(value: Int) {
        turnDirection = value
    }

    fun setAllowTurn(value: Boolean) {
        setKeepDirection(!value)
    }

    fun setAllowDiagonal(value: Boolean) {
        allowDiagonal = value
    }

    override fun start() {
        if (turnDirection != 0) spine.direction = turnDirection
        super.start()
    }

    override fun findDestination(here: Vector2): Vector2 {
        // Without a point or a node it is one step ahead, the way the actor faces.
        val p = point ?: if (node < 0) Vector2(here.x + (if (spine.direction == 1) -STEP else STEP), here.y) else super.findDestination(here)
        return if (allowDiagonal) p else Vector2(p.x, here.y)
    }

    companion object {
        private const val STEP = 40f
    }
}
