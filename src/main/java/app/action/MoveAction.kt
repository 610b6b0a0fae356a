/*
 * The actor walks along x to a world x at its own depth; a relative move goes that far from where
 * it stands, an instant one puts it there at once.
 */
package app.action

import actions.WalkAction
import arena.command.ScriptCommand
import geom.Vector2
import kotlin.math.abs

class MoveAction(private val x: Float) : ScriptCommand() {
    override val name: String
        get() = "move($x)"

    var isRelative = false
    var isInstant = false

    private var targetX = 0f

    override fun start() {
        super.start()
        targetX = if (isRelative) spine.worldX + x else x
        if (isInstant) {
            spine.worldX = targetX
            finish()
            return
        }
        spine.isMoving = true
        spine.playMoveAnimation()
    }

    override fun update(delta: Float) {
        val dx = targetX - spine.worldX
        if (abs(dx) <= WalkAction.SPEED * delta || isNextRequested) {
            spine.worldX = targetX
            finish()
            return
        }
        arenaActor.controller.move(Vector2(dx, 0f), WalkAction.SPEED, delta)
    }

    override fun onFinish() {
        spine.isMoving = false
    }
}
