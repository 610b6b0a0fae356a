/*
 * Moves the actor along the way it faces at a steady speed (world units per ms) until it is
 * finished, or until it leaves the view (exit reason "offscreen"). It keeps where it started, and
 * tells onFinished when it ends.
 */
package actor.move

import arena.command.ScriptCommand
import arena.script.ArenaActor
import command.Command
import geom.Direction
import geom.Vector2
import rs.core.event.Signal

open class MoveCommand(private val commandName: String, private val speed: Float) : ScriptCommand() {
    override val name: String
        get() = commandName

    private var trackIndex = 0
    var startX = 0f
        private set
    var exitReason: String? = null
        private set
    val onFinished = Signal<Command>()

    /** The actor being moved. */
    val target: ArenaActor
        get() = spine

    fun setTrackIndex(index: Int) {
        trackIndex = index
    }

    fun getTrackIndex(): Int = trackIndex

    override fun start() {
        super.start()
        startX = target.worldX
    }

    override fun update(delta: Float) {
        super.update(delta)
        if (isFinished) return
        val sign = Direction.sign(target.direction)
        target.worldX += sign * speed * delta * 1000f
        if (target.isLeavingScreen(Vector2(sign, 0f))) {
            exitReason = "offscreen"
            finish()
        }
    }

    override fun onFinish() {
        super.onFinish()
        onFinished.dispatch(this)
    }
}
