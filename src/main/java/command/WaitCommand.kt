/*
 * Finishes when the client command finishes, or at start if the client is already finished.
 */
package command

class WaitCommand(
    private val client: Command,
) : Command() {
    override val name2: String
        get() = name

    private val name = "wait"

    override fun start() {
        if (client.isFinished) {
            finish()
        }
        client.finishEvent.once { finish() }
        super.start()
    }
}
