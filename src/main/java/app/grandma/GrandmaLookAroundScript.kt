/*
 * One of grandma's random idle scripts: she stands and looks about her, her head turning at
 * random, for a few seconds.
 */
package app.grandma

import actions.IdleAction
import village.human.AbstractHuman

class GrandmaLookAroundScript : ScriptOptions("grandma_look_around") {
    override fun doStart() {
        addCommand(IdleAction())
        grandmaHuman().setHeadVariation(AbstractHuman.HeadVariation.RANDOM)
        addDelay(LOOK_MS)
    }

    companion object {
        private const val LOOK_MS = 4000L
    }
}
