/*
 * Keeps grandma on a pulled sled. Each doUpdate makes a weighted pick and queues the tease or
 * hello animation followed by the default one, or the default one alone. doFinish requires that no
 * activity is current before it clears her skins.
 */
package app.grandma

import sound.SoundNames

class SledScript : ScriptOptions("ScriptGrandmaSitPulledSled") {

    /**
     * Only sled/default is blocked; every other animation passes.
     */
    override fun isAnimationBlocked(baseAnim: String): Boolean = baseAnim == "sled/default"

    private fun playTeaseSequence(x: SledScript) {
        x.addAnimation("sled/tease")
        x.addAnimation("sled/default")
    }

    private fun playHelloSequence(x: SledScript) {
        x.addAnimation("sled/hello")
        x.addAnimation("sled/default")
    }

    private fun playDefaultSequence(x: SledScript) {
        x.addAnimation("sled/default")
    }

    override fun doStart() {
        addAnimation("sled/default")
    }

    override fun doUpdate() {
        val x = this
        // Tease and hello each weigh a tenth of the default sequence's weight, and the chosen
        // lambda runs at once.
        SoundNames.pickWeighted(
            0.1f to {
                playTeaseSequence(x)
            },
            0.1f to {
                playHelloSequence(x)
            },
            1f to {
                playDefaultSequence(x)
            },
        ).invoke()
    }

    override fun doFinish() {
        check(grandma().activity == null)
        grandma().clearSkins()
    }

    companion object {
    }
}
