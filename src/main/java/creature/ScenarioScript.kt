/*
 * Runs a scenario on an actor: the builder makes the scenario's script when the actor starts it,
 * and the flags are passed on to it.
 */
package creature

import app.script.Script
import arena.script.ScriptArenaActor

class ScenarioScript(private val builder: Builder) : ScriptArenaActor("scenario") {
    fun interface Builder {
        fun build(): Script
    }

    override fun onStart() {
        super.onStart()
        val script = builder.build()
        if (script is ScriptArenaActor) script.actionMask = actionMask
        addScript(script)
    }
}
