/*
 * The cat rolls onto its back and lies in the sun for 10 to 30 seconds, then the script ends.
 */
package cat.sunbathe

import app.pose.ActorPose
import cat.script.CatScript
import kotlin.random.Random

class CatSunbathe : CatScript("CatSunbathe") {
    override fun onStart() {
        addCommand(catActor().createPoseAction(ActorPose.LIE_BACK))
        addDelay(Random.nextLong(10000L, 30001L))
    }
}
