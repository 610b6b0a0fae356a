/*
 * The cat at the tree while someone fishes: it sits and watches for as long as "fishing" is up.
 * Once the fisher sleeps ("fishing_sleep"), it asks for a partner (an "interaction_request" it
 * sends as a player interaction); the sleeping fisher answers 1, and the fishing cat scene plays.
 */
package cat.script

import app.cat.scene.FishingCatScene
import app.pose.ActorPose

class TreeFishing : PlayerInteraction("CatTreeFishing") {
    override fun onStart() {
        addCommand(catActor().createPoseAction(ActorPose.SIT))
    }

    override fun tick() {
        if (!eventBus.has("fishing")) {
            proceed()
            return
        }
        if (eventBus.has("fishing_sleep")) {
            eventBus.request(this)?.let { interaction = FishingCatScene(this, it) }
            if (interaction != null) return
        }
        playAnimation(Cat.sitIdleAnims.random())
    }
}
