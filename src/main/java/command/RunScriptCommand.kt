/*
 * Starts another script as a sub-script of the owning script and finishes when that script's
 * finishedEvent fires, calling the optional callback first.
 */
package command

import app.script.Script

class RunScriptCommand(
    private val script2: Script,
    private val onFinishCallback: ((Script) -> Unit)? = null
) : Command() {
    override fun requestNext() {
        super.requestNext()
        // Forwards the request to the child only if it has none yet.
        if (!script2.isNextRequested()) {
            script2.requestNext()
        }
    }

    override fun finish() {
        // Unsubscribing first stops the child's finish from calling back into this method; a
        // running child is cancelled if the owner was cancelled, otherwise finished.
        script2.finishedEvent.remove(this::onScriptFinish)
        if (script2.running) {
            if (script.cancelled) {
                script2.cancel()
            } else if (!script2.isFinished()) {
                script2.finish()
            }
        }
        super.finish()
    }

    override fun start() {
        script2.setNextRequested(isNextRequested)

        script2.finishedEvent.add(this::onScriptFinish)
        script.startSubScript(script2)
    }

    private fun onScriptFinish(playerScript: Script) {
        onFinishCallback?.invoke(script2)
        finish()
    }

    override val name2: String = "runScript, script=${script2.getName()}"
}
