/*
 * The last step of a scene: it ends the script that runs it.
 */
package app.action

import command.Command

class EndAction : Command() {
    override val name2: String
        get() = "end"

    override fun start() {
        super.start()
        finish()
        script.finish()
    }
}
