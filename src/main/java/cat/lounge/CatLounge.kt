/*
 * The cat lies down and rests: a few rest idle clips (2 to 5), then the script ends.
 */
package cat.lounge

import app.pose.ActorPose
import cat.script.Cat
import cat.script.CatScript
import kotlin.random.Random

class CatLounge : CatScript("CatLounge") {
    private var rounds = 0

    override fun onStart() {
        rounds = Random.nextInt(2, 6)
        addCommand(catActor().createPoseAction(ActorPose.LIE))
    }

    override fun tick() {
        if (rounds-- <= 0) {
            proceed()
            return
        }
        playAnimation(Cat.restIdleAnims.random())
    }
}
