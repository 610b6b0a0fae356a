/*
 * The cat at the tree while someone fishes: it asks the arena for an interaction (an
 * "interaction_request" event it sends), then sits and watches for as long as "fishing" is up.
 */
package cat.script

import app.pose.ActorPose
import arena.script.EventBus

class TreeFishing : CatScript("CatTreeFishing") {
    override fun onStart() {
        eventBus.post(EventBus.Event("interaction_request", this))
        addCommand(catActor().createPoseAction(ActorPose.SIT))
    }

    override fun tick() {
        if (!eventBus.has("fishing")) {
            proceed()
            return
        }
        playAnimation(Cat.sitIdleAnims.random())
    }
}
