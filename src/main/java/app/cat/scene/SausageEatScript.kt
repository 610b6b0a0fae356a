/*
 * Plays a sausage-eating round on top of PetFeedingActivity with the same counter turn-taking as
 * DogStickPlayScript: grandpa plans on even counter values and the dog on odd ones. onCounterEven
 * rolls a mood that both planners read, and each queues that mood's animation set under a prefix
 * chosen by its actor's name.
 */
package app.cat.scene

import app.dog.scene.DogActor
import app.dog.scene.SceneScript
import app.dog.scene.setPose
import app.spine.SpineActor
import arena.command.BarrierCommand
import arena.script.ScriptArenaActor
import grandpa.Grandpa
import grandpa.GrandpaBase
import app.pose.ActorPose
import rs.core.severe
import kotlin.random.Random

class SausageEatScript(
    grandpa: Grandpa,
    dog: DogActor
) : PetFeedingActivity("dog_eats_sausage", grandpa, dog, dog.levelId) {

    /**
     * Stays IDLE until a mood is rolled, and in that state addMoodSteps queues nothing.
     */
    private var mood = EatMood.IDLE

    init {
        walkOffset = DogStickPlayScript.baseY
    }

    private fun addMoodSteps(s: ScriptArenaActor) {
        // Both actors run the same steps, and only the prefix differs; BAD_BOY adds ded_angry
        // after bad_eat.
        val anim = getAnimPrefix(s.arenaActor)
        when (mood) {
            EatMood.GOOD_BOY -> {
                s.addCommand(BarrierCommand())
                s.addPlay("$anim/start")
                s.addPlay("$anim/wait")
                s.addPlay("$anim/good_eat")
            }
            EatMood.BAD_BOY ->{
                s.addCommand(BarrierCommand())
                s.addPlay("$anim/start")
                s.addPlay("$anim/wait")
                s.addPlay("$anim/bad_eat")
                s.addPlay("$anim/ded_angry")
            }
            EatMood.IDLE -> {}
        }
    }

    /**
     * Looks up the actor's name; getValue throws NoSuchElementException for any name other than
     * the two keys.
     */
    private fun getAnimPrefix(t: SpineActor): String {
        return mapOf(
            "grandpa" to "dog/sugar",
            "dog" to "grandpa/sugar"
        ).getValue(t.name)
    }

    enum class EatMood {
        IDLE, GOOD_BOY, BAD_BOY
    }

    override fun onStart() {
        super.onStart()
    }

    override fun runFirst(s: ScriptArenaActor) {
        require(s is GrandpaBase)
        val w = s
        if (counter % 2 == 0) return // dog plans on odd steps
        ++counter
        // The first half only whistles; moods play from the second half.
        if (halfCount == 0) {
            whistleDog(w)
        } else {
            addMoodSteps(w)
            if (mood == EatMood.GOOD_BOY) {
                w.addCommand(BarrierCommand())
                w.addPlay("dog/stick_play/pet_1")
            }
            if (isAlternate) {
                finishActivity(w)
            }
        }
    }

    override fun runSecond(s: ScriptArenaActor) {
        require(s is SceneScript) {
            severe("not ScriptDog, s=$s")
        }
        val w = s
        if (counter % 2 != 0) return // grandpa plans on even steps
        ++counter
        if (halfCount == 0) {
            idleWalk(w)
            w.setPose(ActorPose.SIT)
        } else {
            // The dog actor's worldZ is raised to one above the level Z for the seated mood steps.
            // For GOOD_BOY, it is then lowered to one below it for the standing pet animation.
            w.addCallback {
                dogActor.worldZ = levelZ + 1
            }
            w.setPose(ActorPose.SIT)
            addMoodSteps(w)
            if (mood == EatMood.GOOD_BOY) {
                w.addCallback {
                    dogActor.worldZ = levelZ - 1
                }
                w.setPose(ActorPose.STAND)
                w.addCommand(BarrierCommand())
                w.addPlayBlended("human/pet/pet_1")
            }

            if (isAlternate) {
                finishActivity(w)
            }
        }
    }

    override fun onCounterEven() {
        // No mood is rolled in the first half. After that, a coin toss picks one, and GOOD_BOY
        // sets the alternate flag so both planners finish after that round.
        if (halfCount > 0) {
            mood =
                if (Random.nextFloat() < 0.5f) EatMood.GOOD_BOY else EatMood.BAD_BOY
            if (mood == EatMood.GOOD_BOY) {
                isAlternate = true
            }
        }
    }

    companion object {}
}
