/*
 * Unless already started, it plays the clip of the dog going inside the kennel. It then marks the
 * dog lying and inside, loops the inside track on animation track 1, and finishes once everything
 * is queued.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.dog.scene.SceneScript
import app.pose.ActorPose

class KennelInsideScript : SceneScript("ScriptKennelInside") {
    var started: Boolean = false


    override fun onEnter() {
        if (!this.started) {
            addCommand(KennelChangePose(ActorPose.LIE))
            addPlayBlended("kennel/inside/start")
        }
        addCallback {
            getDog().pose = ActorPose.LIE
            getDog().setInKennel(true)
            getDog().setAnimation(1, "kennel/inside/track", true)
        }
        requestFinish()
    }
}
