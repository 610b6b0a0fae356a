/*
 * One step of a script that plays a scene's action (a script target): the target is bound to the
 * actor of the running script and its script runs as a sub-script; the step ends when that script
 * ends, or at once when the target offers none.
 */
package app.action

import arena.script.ArenaActor
import arena.script.ScriptTarget
import command.Command
import landscape.ActorScript
import app.script.Script

class ScriptAction(private val target: ScriptTarget) : Command() {
    private var child: Script? = null

    override val name2: String
        get() = "scriptAction"

    override fun start() {
        super.start()
        (script as? ActorScript)?.let { target.bind(it.actor as ArenaActor) }
        val s = target.script
        if (s == null) {
            finish()
            return
        }
        child = s
        s.finishedEvent.add(this::onChildFinish)
        script.startSubScript(s)
    }

    override fun finish() {
        child?.let {
            it.finishedEvent.remove(this::onChildFinish)
            if (it.running) it.cancel()
        }
        super.finish()
    }

    private fun onChildFinish(s: Script) {
        child = null
        finish()
    }
}
