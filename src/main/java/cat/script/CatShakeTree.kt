/*
 * The cat shakes the tree: while it does (3 seconds) the arena's "tree_shake" event is up, so no
 * second cat starts shaking it; then the event is taken down and the script ends.
 */
package cat.script

import app.pose.ActorPose
import arena.script.EventBus

class CatShakeTree : CatScript("CatShakeTree") {
    override fun onStart() {
        eventBus.post(EventBus.Event("tree_shake", this, enabled = true))
        addCommand(catActor().createPoseAction(ActorPose.STAND))
        addDelay(3000L)
    }

    override fun onFinish() {
        eventBus.remove("tree_shake")
    }
}
