/*
 * Walks grandpa along one of two fixed point routes and fills the stops with idle mini-scene
 * clips. When he is attached, a coin flip picks the route. He then starts at a random route point
 * or at the start, coming out of the house door, where a fresh grandpa may stretch. Each
 * playSequence pass walks the route and plays two to five idle clips, sometimes framed by a sweat
 * clip. After 90 seconds in the scene he finishes, idles and exits. Idle clips run at a
 * fatigue-driven speed that is refreshed every update, and they resolve to rotation/0 when
 * doubleFlip is set.
 */
package grandpa

import actions.FinishAction
import actions.IdleAction
import arena.script.EventBus
import arena.command.PlayAnimationCommand
import util.RandomNoRepeat

class GrandpaWanderScene : GrandpaBase("grandpa_wander"), EventBus.EventListener<EventBus.Event> {
    /**
     * Feeds the idle clip choice so that recent picks are not repeated.
     */
    private val idlePicker = RandomNoRepeat(2)
    private var speedFactor = 1f

    private lateinit var points: Array<Int>

    private val idleAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    override fun onDetach() {
        super.onDetach()
        eventBus().unsubscribe(this)
    }

    override fun onAttach() {
        // Set before super.onAttach so the slower default speed is already in place when the base
        // attach runs.
        animation().defaultSpeed = 0.65f
        points = if (dice().flip()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        if (checkState(1)) {
            val initPoint = points.random()

            placeAt(initPoint)
        } else {
            placeAtStart()
            // Placed inside the door (hidden), he comes out of the house first.
            GoOutsideCommand()()
            if (grandpaState.isFresh()) {
                // The stretch only runs on the start path, never when grandpa is dropped onto a
                // random route point.
                Stretch()()
            }
        }
        super.onAttach()
    }

    override fun playSequence() {
        // The early return skips the walk and idle clips, so the exit runs as the whole final
        // pass.
        if (timeInScene() > 90f) {
            FinishAction(2)()
            IdleAction()()
            exitCommand()()
            finishScene()
            return
        }
        FinishAction(points)()

        // A roll above 0.7 adds a sweat clip, and the same check repeats after the idle clips.
        if (grandpaState.isSweaty() && dice().roll() > 0.7f) {
            PlayAnimationCommand("mini_scene/sweat")()
        }

        val idleCount = dice().between(2, 5)

        repeat(idleCount) {
            val idx = idlePicker.next(7)
            val idleAnim = idleAnims[idx]
            PlayAnimationCommand(idleAnim)()
        }

        if (grandpaState.isSweaty() && dice().roll() > 0.7f) {
            PlayAnimationCommand("mini_scene/sweat")()
        }
    }

    override fun onUpdate(tpf: Long) {
        // interpolates from 0.7 towards 0.5 as fatigue grows
        speedFactor = 0.7f + (0.5f - 0.7f) * grandpaState.fatigue
        super.onUpdate(tpf)
    }

    override fun onEvent(event: EventBus.Event) {
    }

    override fun onPrepare() {
        super.onPrepare()
    }

    override fun getSpeed(id: Int, name: String): Float {
        // Only the names in idleAnims use the fatigue speed; walking and other clips keep the base
        // speed.
        if (name in idleAnims)
            return speedFactor
        return super.getSpeed(id, name)
    }

    override fun resolveAnimName(walkAnim: String, doubleFlip: Boolean): String {
        // A doubleFlip request for an idle clip is turned into rotation/0, and every other clip
        // goes through the base resolution.
        if (walkAnim in idleAnims && doubleFlip)
            return "rotation/0"
        return super.resolveAnimName(walkAnim, doubleFlip)
    }

    companion object {
    }
}
