/*
 * Gives a command to the cattle's head script and advances that script's sub-script if it is
 * persistent. It then makes the calling script wait on the command and finishes at once, so the
 * wait, not this command, holds the caller.
 */
package app.cattle.graze

import arena.command.ScriptCommand
import command.WaitCommand

/**
 * Runs [headCommand] on the cattle's head script.
 */
internal class HeadCommand(private val headCommand: ScriptCommand) : ScriptCommand() {

    override val name: String
        get() = "head_command"

    fun getCattle(): Cattle {
        return spine as Cattle
    }

    override fun start() {
        super.start()

        getCattle().getHeadCommand().runSubScript(headCommand)

        val persistent = getCattle().getHeadCommand().getChildScript()
        if (persistent != null && persistent.isPersistent) {
            persistent.requestNext()
        }
        arenaActor.addCommand(WaitCommand(headCommand))
        finish()
    }
}
