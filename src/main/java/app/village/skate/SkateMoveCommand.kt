/*
 * A skater's glide beside its clips: the actor slides to the given x (where a skating figure
 * starts), or, for the final glide, on out of view the way it faces. It glides at its walk speed
 * and keeps the leg it pushes off with.
 */
package app.village.skate

import arena.command.ScriptCommand
import geom.Direction
import kotlin.math.abs
import kotlin.math.min

class SkateMoveCommand(private val targetX: Float = Float.NaN) : ScriptCommand() {
    override val name: String
        get() = "skate_move"

    private var legIndex = 0
    private var final = false
    private var goalX = Float.NaN

    fun setLegIndex(value: Int) {
        legIndex = value
    }

    fun setFinal(value: Boolean) {
        final = value
    }

    override fun start() {
        super.start()
        val actor = spine
        goalX = if (final || targetX.isNaN()) actor.getOffscreenX(actor.direction) else targetX
    }

    override fun update(delta: Float) {
        super.update(delta)
        if (isFinished) return
        val actor = spine
        val toGo = goalX - actor.worldX
        val step = actor.walkSpeed * delta
        if (abs(toGo) <= step) {
            actor.worldX = goalX
            finish()
            return
        }
        actor.worldX += min(step, abs(toGo)) * Math.signum(toGo)
        if (Direction.sign(actor.direction) * toGo < 0f) actor.direction = Direction.fromSign(toGo)
    }
}
