/*
 * Grandpa sitting on his bench (the dispatcher's GrandpaSitScript): he walks to his seat, sits
 * down, plays the idle of his variant (0 the bench alone, 1 the guitar, 2 the balalayka, 3 a book)
 * a while and gets up. While he sits ("grandpa_bench" is up) and plays no scene, he answers with 1
 * an interaction request of grandma's bench script, which lets her pair him in the bench sleep or
 * wake scene, and one of the dog come to his seat to be petted (DogPettingScene), unless grandma
 * sits there too (her bench would take his answer for one to her). BenchAnim (and SleepAnim,
 * the same step under the sleep scenes' name) plays one clip on track 0 and ends with it.
 */
package grandpa

import app.bench.BenchController
import app.dog.scene.DogActor
import app.grandma.GrandmaBenchScript
import app.level.Human
import app.script.Script
import arena.command.ScriptCommand
import arena.script.EventBus
import arena.script.ScriptTarget
import level.LevelModel
import spot.Spot.SpotKind

class GrandpaBenchScript(private val variant: Int = 0) : GrandpaBase("grandpa_bench"), EventBus.EventListener<EventBus.Event> {
    private var idles = 0

    override val target: ScriptTarget = object : ScriptTarget(
        BenchController.positions().getValue(Human.GRANDPA).toFloat(), LevelModel.level(SpotKind.BENCH).z
    ) {
        override fun ownerScript(): Script = this@GrandpaBenchScript
    }

    override fun onAttach() {
        getEventBus().subscribe("interaction_request", this)
        getEventBus().post(EventBus.Event("grandpa_bench", this, enabled = true))
    }

    override fun onDetach() {
        getEventBus().unsubscribe(this)
        getEventBus().remove("grandpa_bench")
    }

    override fun onEnter() {
        addCommand(BenchAnim("bench/bench_sit"))
    }

    override fun onIdle() {
        if (++idles > IDLES) {
            addCommand(BenchAnim("bench/bench_get_up"))
            finishScene()
        } else {
            addCommand(BenchAnim(idleAnimations[variant]))
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name != "interaction_request" || interaction != null) return
        val sender = event.sender
        if (sender is GrandmaBenchScript ||
            sender is DogActor && sender.getHumanType() == Human.GRANDPA && !getEventBus().has("grandma_bench")
        ) {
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
        /** The idles he sits through when nobody pairs him. */
        private const val IDLES = 10

        private val idleAnimations = arrayOf("bench/bench_idle", "bench/guitar", "bench/balalayka", "bench/book")

        /** Falling asleep and three rounds of sleep, one for each of grandma's wake-up tries. */
        val sleepAnimations = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_idle",
            "bench/bench_sleep_idle",
            "bench/bench_sleep_idle"
        )
    }
}
