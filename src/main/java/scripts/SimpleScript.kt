/*
 * A script that does its work in doStart and says it is done with complete. It carries the
 * priority and the repeat flag its picker reads.
 */
package scripts

import arena.script.ScriptArenaActor

open class SimpleScript(id: String) : ScriptArenaActor(id) {
    var priority = 0
        private set
    var isRepeat = false
        private set

    fun setPriority(value: Int) {
        priority = value
    }

    fun setRepeat(value: Boolean) {
        isRepeat = value
    }

    override fun onStart() {
        super.onStart()
        if (running) doStart()
    }

    open fun doStart() {}

    /** Ends the script; the steps already queued are dropped. */
    fun complete() {
        finish()
    }
}
