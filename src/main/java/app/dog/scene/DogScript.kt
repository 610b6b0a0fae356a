/*
 * The dog's own routine when nothing else has it. At sleep time it goes into the kennel (the
 * kennel life takes over from there); otherwise each idle step it either walks a short way off or
 * plays one of its idle clips (sniffing, barking, shaking off). resumeIdle starts the
 * routine without the greeting bark it plays when it is started afresh.
 */
package app.dog.scene

import actions.WalkAction
import scripts.kennel.KennelInScript
import util.WeightedRandom

class DogScript : SceneScript("DogScript") {
    private var resume = false

    fun resumeIdle() {
        resume = true
    }

    override fun onEnter() {
        if (!resume) addPlayBlended("idle/barks")
    }

    override fun onIdle() {
        val dog = getDog()
        if (dog.isSleepTime() && !dog.isInKennel()) {
            addScript(KennelInScript())
            return
        }
        WeightedRandom.pick(
            3f to { addCommand(WalkAction().also { it.setRandomTarget(true) }) },
            1f to { addPlayBlended(idleClips.random()) },
        )()
    }

    companion object {
        private val idleClips = arrayOf("idle/sniffing", "idle/barks", "idle/shakes_off")
    }
}
