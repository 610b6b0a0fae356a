/*
 * Undoes the inside state by clearing animation track 1 and, unless already started, playing the
 * exit clip. It then marks the dog lying and outside the kennel, finishing once everything is
 * queued.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.dog.scene.SceneScript
import app.pose.ActorPose

class KennelOutsideScript : SceneScript("ScriptKennelOutside") {
    private var started: Boolean = false


    override fun onEnter() {
        this.getDog().clearTrack(1)
        if (!this.started) {
            addCommand(KennelChangePose(ActorPose.LIE))
            addPlayBlended("kennel/inside/end")
        }
        addCallback {
            getDog().pose = ActorPose.LIE
            getDog().setInKennel(false)
        }
        requestFinish()
    }
}
