/*
 * Plays the dog walking into the kennel from its current side, then hands control to
 * KennelLifeScript, which is started from onInit.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.dog.scene.SceneScript
import arena.command.SingleAnimationCommand
import spot.Spot.SpotKind
import landscape.KennelPart

class KennelInScript : SceneScript("ScriptKennelIn") {
    override fun onInit() {
        getDog().runScript(KennelLifeScript())
    }

    override fun onEnter() {
        // Direction 2 picks the left entry clip, and any other direction picks the right one.
        val animName = if ((getDog().getDirection() == 2)) "kennel/in_left" else "kennel/in_right"
        val anim = SingleAnimationCommand(animName)
        anim.usePseudoZ = true
        addCommand(anim)
        // Runs after the entry clip, snapping the dog to the kennel place and position before the
        // blended follow-up plays.
        addCallback {
            getDog().setPlace(SpotKind.D.id)
            getDog().setDirection(1)
            getDog().setWorldPositionXZ(KennelPart.getPosition())
        }
        addPlayBlended("kennel/in_2")
        requestFinish()
    }

    companion object
}
