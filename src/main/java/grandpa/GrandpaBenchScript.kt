/*
 * Grandpa sitting on the bench. He sits down, dozes there and gets up; while he sits he answers
 * an interaction request of grandma's bench script with 1, which lets her pair him in the bench
 * sleep or wake scene. BenchAnim (and SleepAnim,
 * the same step under the sleep scenes' name) plays one clip on track 0 and ends with it.
 */
package grandpa

import app.grandma.GrandmaBenchScript
import arena.command.ScriptCommand
import arena.script.EventBus

class GrandpaBenchScript : GrandpaBase("grandpa_bench"), EventBus.EventListener<EventBus.Event> {

    override fun onAttach() {
        getEventBus().subscribe("interaction_request", this)
    }

    override fun onDetach() {
        getEventBus().unsubscribe(this)
    }

    override fun onEnter() {
        addCommand(BenchAnim("bench/bench_sit"))
        sleepAnimations.forEach { addCommand(SleepAnim(it)) }
        addCommand(SleepAnim("bench/bench_sleep_finish"))
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name != "interaction_request") return
        if (event.sender is GrandmaBenchScript) {
            getEventBus().post(EventBus.Event("interaction_response", this, 1))
        }
    }

    open inner class BenchAnim(private val animName: String) : ScriptCommand() {
        override val name: String
            get() = animName

        override fun start() {
            spine.startAnimation(0, animName, false)
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }
    }

    inner class SleepAnim(animName: String) : BenchAnim(animName)

    companion object {
        /** Falling asleep and three rounds of sleep, one for each of grandma's wake-up tries. */
        val sleepAnimations = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_idle",
            "bench/bench_sleep_idle",
            "bench/bench_sleep_idle"
        )
    }
}
