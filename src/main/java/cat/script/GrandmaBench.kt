/*
 * The cat keeps grandma company on the bench: it sits and plays sitting idle clips for as long as
 * grandma posts "grandma_bench"; then the script ends.
 */
package cat.script

import app.pose.ActorPose

class GrandmaBench : CatScript("CatGrandmaBench") {
    override fun onStart() {
        addCommand(catActor().createPoseAction(ActorPose.SIT))
    }

    override fun tick() {
        if (!eventBus.has("grandma_bench")) {
            proceed()
            return
        }
        playAnimation(Cat.sitIdleAnims.random())
    }
}
