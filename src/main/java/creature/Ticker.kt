/*
 * Moves a creature's side scripts (head, tail) on with the creature's own tick, beside its main
 * script.
 */
package creature

import app.script.Script

class Ticker {
    private val scripts = ArrayList<Script>()

    fun add(script: Script) {
        if (!scripts.contains(script)) scripts.add(script)
    }

    fun remove(script: Script) {
        scripts.remove(script)
    }

    fun tick(delta: Long) {
        for (s in scripts.toList()) {
            if (s.isRunning) s.advance(delta)
        }
    }
}
