/*
 * The go-to-target script a human runs in place of a script that has a target: the target is
 * bound to the human and the script it offers runs as this script's sub-script; when that ends,
 * so does this one.
 */
package village.human

import arena.script.ScriptArenaActor
import arena.script.ScriptTarget

class ServerRequestFactory(private val visitTarget: ScriptTarget) : ScriptArenaActor("visit") {
    override fun onStart() {
        super.onStart()
        addCallback { applyTarget(visitTarget) }
    }

    override fun onSubScriptFinish(subScript: app.script.Script) {
        super.onSubScriptFinish(subScript)
        if (running) finish()
    }

    override fun think() {
        if (subScript == null) super.think()
    }
}
