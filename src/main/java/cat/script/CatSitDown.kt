/*
 * The cat sits down where it is (the pose change plays the clips), and the script ends.
 */
package cat.script

import app.pose.ActorPose

class CatSitDown : CatScript("CatSitDown") {
    override fun onStart() {
        addCommand(catActor().createPoseAction(ActorPose.SIT))
    }
}
