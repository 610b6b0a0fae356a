/*
 * Puts the cow on the road at X 0, facing direction 2, and hands control to a CowWanderBehavior
 * loaded with the busted abduction scene, with a SceneCommand running in parallel. Finishing and
 * updating do nothing.
 */
package app.village.cow

import spot.Spot
import app.village.scene.SceneCommand

class CowBustedSession : CowBase("cow") {

    override fun onStart() {
        setNeedsInit(true)
        getCow().enterScene()
        getCow().setSurface(Spot.SpotKind.ROAD)
        getCow().worldX = 0f
        getCow().direction = 2
        val cow = getCow()
        val script = CowWanderBehavior()
        script.loadScene("scene/abduction/busted")
        script.addParallel(SceneCommand("abduction"))
        cow.runScript(script)
    }

    override fun onFinish() {
    }

    override fun onUpdate() {
    }
}
