/*
 * Finishes once the background task signals completion; a null or already finished task finishes
 * it at start.
 */
package command

import rs.core.task.BackgroundTask

class WaitTaskCommand(
    private val task: BackgroundTask?,
) : Command() {
    override val name2: String
        get() = name

    private val name = "wait"

    override fun onStart() {
        if (task == null) {
            finish()
            return
        }
        // A task nobody has started yet (an actor's load or interrupt task) is started here.
        if (!task.isStarted()) task.start()
        if (task.isFinished()) {
            finish()
        }
        // A later signal does no harm, because Command.finish returns early once the command is
        // finished.
        task.onFinishSignal.once { finish() }
    }
}
