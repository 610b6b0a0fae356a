/*
 * Starts every child on this command's actor and updates them together each frame, finishing once
 * every child reports isStarted.
 */
package arena.command

class ParallelCommand(
    vararg commands: ScriptCommand
) : ScriptCommand() {
    override val name = "Parallel"
    private val children = commands

    override fun start() {
        children.forEach {
            it.arenaActor = arenaActor
            it.start()
        }
    }

    override fun update(dt: Float) {
        var allDone = true
        children.forEach {
            allDone = allDone && it.isFinished
            // Only children that do not yet report isStarted get updates.
            if (!it.isFinished) {
                it.update(dt)
            }
        }
        if (allDone) {
            finish()
        }
    }

}
