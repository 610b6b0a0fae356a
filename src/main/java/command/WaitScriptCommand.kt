/*
 * Finishes when the given script fires finishedEvent, or at start if the script is null or not
 * running.
 */
package command

import app.script.Script

class WaitScriptCommand(
    private val script3: Script?,
) : Command() {
    override val name2: String
        get() = name

    private val name = "waitScript"

    override fun finish() {
        super.finish()
        script3?.finishedEvent?.remove(::onClientFinish)
    }

    override fun start() {
        // A null script ends the wait at once, with no subscription.
        val script = script3 ?: run {
            finish()
            return
        }
        if (!script.running) {
            finish()
            return
        }
        script.finishedEvent.add(::onClientFinish)
        super.start()
    }

    private fun onClientFinish(finishedScript: Script) {
        finish()
    }
}
