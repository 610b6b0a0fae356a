/*
 * Calls the callback with its script when started, then finishes at once, so advance moves
 * straight on.
 */
package command

import app.script.Script

class CallbackCommand(private val callback: (Script) -> Unit) : Command() {
    override val name2: String
        get() = name

    private val name = "callback"

    override fun start() {
        callback.invoke(script)
        finish()
    }
}
