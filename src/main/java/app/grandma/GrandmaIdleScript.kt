/*
 * One of grandma's random idle scripts: she stands in her idle pose for a few seconds.
 */
package app.grandma

import actions.IdleAction

class GrandmaIdleScript : ScriptOptions("grandma_idle") {
    override fun doStart() {
        addCommand(IdleAction())
        addDelay(IDLE_MS)
    }

    companion object {
        private const val IDLE_MS = 5000L
    }
}
