/*
 * The dog's own routine when nothing else has it. At sleep time it goes into the kennel (the
 * kennel life takes over from there); otherwise each idle step it either walks a short way off,
 * plays one of its idle clips (sniffing, barking, shaking off) or, while grandma or grandpa sits
 * on the bench, comes to the seat (grandma's first) and asks to be petted: the one it came to
 * (getHumanType) answers 1, and the petting scene plays. resumeIdle starts the routine without
 * the greeting bark it plays when it is started afresh.
 */
package app.dog.scene

import actions.WalkAction
import app.action.MoveToAction
import app.bench.BenchController
import app.cat.scene.DogPettingScene
import app.level.Human
import geom.Vector2
import level.LevelModel
import scripts.kennel.KennelInScript
import spot.Spot.SpotKind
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
        val petter = listOf(Human.GRANDMA, Human.GRANDPA).firstOrNull { arena.eventBus.has(it.name.lowercase() + "_bench") }
        WeightedRandom.pick(
            (if (petter == null) 0f else 0.5f) to { comeForPetting(petter!!) },
            3f to { addCommand(WalkAction().also { it.setRandomTarget(true) }) },
            1f to { addPlayBlended(idleClips.random()) },
        )()
    }

    private fun comeForPetting(petter: Human) {
        val seat = BenchController.positions().getValue(petter) + 40f
        addCommand(MoveToAction(Vector2(seat, LevelModel.level(SpotKind.BENCH).z + 20f)))
        addCallback {
            val human = arena.eventBus.request(getDog())
            if (human != null) interaction = DogPettingScene(this, human, getDog().getHumanType())
        }
    }

    companion object {
        private val idleClips = arrayOf("idle/sniffing", "idle/barks", "idle/shakes_off")
    }
}
