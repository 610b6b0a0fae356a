/*
 * Runs a bone-chewing session. On the first entry it forces the LIE pose and plays the start clip.
 * On each tick it plays a random idle clip until it decides to stop, and it plays the end clip on
 * exit.
 */
package scripts.kennel

import app.dog.scene.getDog
import app.util.AnimationNames
import app.dog.scene.SceneScript
import app.pose.ActorPose
import kotlin.random.Random

class KennelBoneScript : SceneScript("ScriptKennelBone") {
    private var started = false


    override fun onEnter() {
        if (!this.started) {
            addCommand(KennelChangePose(ActorPose.LIE))
            addCommand(KennelAnimation("kennel/bone/start"))
        }
        addCallback { getDog().setBusy(true) }
    }

    override fun onIdle() {
        // Each tick has a 10% chance to end the session, and the session always ends once the dog
        // is in the kennel.
        if ((Random.nextFloat() < 0.1f || getDog().isInKennel())) {
            requestFinish()
            return
        }

        addCommand(KennelAnimation(boneIdlePaths.random()))
    }

    override fun onExit() {
        addCommand(KennelAnimation("kennel/bone/end"))
    }

    companion object {
        private val boneIdlePaths: Array<String> = AnimationNames.numbered("kennel/bone/idle_", 3, 1)
    }
}
