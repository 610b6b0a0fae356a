/*
 * The cat lies down and sleeps while it is night in the landscape, waking every 10 seconds to
 * check; by day the script ends.
 */
package cat.script

import app.pose.ActorPose

class CatNightSleep : CatScript("CatNightSleep") {
    override fun onStart() {
        addCommand(catActor().createPoseAction(ActorPose.LIE))
    }

    override fun tick() {
        if (gameContext.context.getModel().moment.dayPart != 0) {
            proceed()
            return
        }
        addDelay(10000L)
    }
}
