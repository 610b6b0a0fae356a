/*
 * A swimming script for the grandma. She changes into swimwear, gets to the swim spot and loops
 * through swim and trick animations until a random duration passes, then plays an end animation
 * and queues her return. Each doNext call picks the next animation, and tricking carries state
 * between calls. Animation sample events on track 5 become sounds through an alias table.
 */
package app.grandma

import anim.SpineAnimationCommand
import app.util.AnimationNames as NameSequence
import arena.script.ScriptTarget as Task
import behavior.playSoundWithVolume
import engine.Engine
import engine.TimeSpeed
import actions.IdleAction as StandStillCommand
import app.actor.ActionWrap as TaskCommand
import kotlin.random.Random

class GrandmaSwimmingScript : ScriptOptions("grandma_swimming") {
    private var tricking = false
    /**
     * Between 60000 and 120000 ms, drawn once per script instance.
     */
    private val durationMillis = ((1 + Random.nextFloat()) * 60000L).toLong()

    open inner class SwimAnimation(animationName: String) : SpineAnimationCommand(animationName) {
        override fun sample(track: Int, name: String) {
            when (track) {
                5 -> {
                    val alias = soundAliases.get(name)
                    if (alias != null) {
                        // The steel_jump alias plays at double volume; names without an alias stay
                        // silent.
                        val volume = if (alias == "village/steel_jump") 2f else 1f
                        this@GrandmaSwimmingScript.soundPlayer().playSoundWithVolume(
                            alias,
                            volume = volume
                        )
                    }
                }
            }
        }
    }

    init {
        isExclusive = true
    }


    private fun swimOrFinish() {
        // The duration is scaled by TimeSpeed.current(): 90000 ms at speed 2 ends swimming 45000
        // ms after the start.
        if (Engine.time() > startTime() + durationMillis / TimeSpeed.current()) {
            finishSwim()
        } else {
            playAnimation("swimming/turn_left")
        }
    }

    private fun finishSwim() {
        playAnimation("swimming/end")
        startCommand(TaskCommand(Task(2)))
        queueCommand(StandStillCommand())
        queueCommand(createReturnCommand())
        proceed()
    }

    private fun playTrick() {
        // The second draw is independent, so the fatality runs with chance 0.8 × 0.1 = 0.08 and a
        // regular trick with 0.72.
        if (Random.nextFloat() < 0.2f) {
            tricking = false
            playAnimation("swimming/trick/end")
            swimOrFinish()
        } else if (Random.nextFloat() < 0.1f) {
            // The fatality is queued with an empty onEnd, and tricking stays true.
            queueCommand(object : SwimAnimation(fatalityAnimation) {
                override fun onEnd() {}
            })
        } else {
            playAnimation(trickAnimations.random(Random))
        }
    }


    override fun isApplicable(): Boolean {
        return !weather().isStormy() && weather().isWarm()
    }

    override fun hasOwnAnimation(baseAnim: String): Boolean {
        return false
    }

    override fun createPlayCommand(name: String, isLoop: Boolean, isQueued: Boolean) = SwimAnimation(name)

    override fun walkSpeed(): Float {
        return .2f
    }


    override fun doStart() {
        grandma().setOutfit("swim")
        // At spot 1 she is placed at 18 facing direction 2; elsewhere she leaves her seat and
        // starts Task 18.
        if (isAt(1)) {
            placeAtNode(18)
            direction = 2
        } else {
            leaveSeat()
            startCommand(TaskCommand(Task(18)))
        }
        playAnimation(if (Random.nextBoolean()) "swimming/start_2" else "swimming/start_1")
    }

    override fun doNext() {
        if (tricking) {
            playTrick()
        } else if (Random.nextFloat() < .7f) {
            tricking = true
            playAnimation("swimming/trick/start")
        } else {
            playAnimation("swimming/swim")
            swimOrFinish()
        }
    }

    companion object {
        private val soundAliases = mapOf(
            "splash" to "village/splash_easy",
            "steel_step" to "village/steel_step",
            "steel_jump" to "village/steel_jump",
            "bubbles" to "village/bubbles_short",
            "popp" to "village/bubbles_short",
            "popp_full" to "village/bubbles_short"
        )

        private val trickAnimations = NameSequence.numbered("swimming/trick/", 6, 1)
        private val fatalityAnimation = "swimming/trick/fatality"
    }
}
