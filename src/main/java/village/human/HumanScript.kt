/*
 * Steps a human's scripts share. StopEffects ends what runs beside the body clips: the head stops
 * following a target and turns at random again.
 */
package village.human

import arena.command.ScriptCommand

object HumanScript {
    fun stopEffects(human: AbstractHuman) {
        human.setHeadVariation(AbstractHuman.HeadVariation.RANDOM)
    }

    class StopEffects : ScriptCommand() {
        override val name: String
            get() = "stop_effects"

        override fun start() {
            super.start()
            (spine as? AbstractHuman)?.let { stopEffects(it) }
            finish()
        }
    }
}
