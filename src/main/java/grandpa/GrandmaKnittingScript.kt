/*
 * Grandma script for knitting on a bench, with the cat able to join through a KnittingActivity.
 * KnittingScriptFactory is a target that creates this script, with sourceLsId 34, aimed at
 * grandma's bench position. onStart resets grandma's pose, plays the bench and knitting start
 * animations unless flag 1 is set, and attaches the activity. On each onIdle, while the activity
 * is unfinished, the script keeps the activity's script queued on the cat and hands control to
 * runInteraction once the cat runs it. Otherwise it plays the default knitting loop and counts
 * stitches until the finish sequence.
 */
package grandpa

import app.action.StandUpAction
import app.cat.scene.KnittingActivity
import app.bench.BenchController
import cat.script.Cat as CatActor
import cat.script.CatScript
import util.Clock
import app.grandma.GrandmaScript
import app.level.HitActor
import app.level.Human
import log.DebugLogger
import app.scene.SetTargetCommand
import app.script.Script
import arena.script.ScriptTarget
import kotlin.random.Random

class GrandmaKnittingScript : GrandmaScript("grandma_knit") {

    class KnittingScriptFactory : ScriptTarget() {
        init {
            sourceLsId = 34
            targetLsId = BenchController.positions().getValue(Human.GRANDMA).toFloat()
            avoidThreshold = 65f
            setExclusive(true)
        }

        override fun createScript(): Script {
            return GrandmaKnittingScript()
        }
    }

    private lateinit var knitInteraction: KnittingActivity
    private var stitchCount = 0
    private var maxStitches = 10
    /**
     * Decided once per script instance: about half the runs end on the fatality animation instead
     * of the plain end.
     */
    private var useFatality = Random.nextFloat() < 0.5

    private fun finishKnitting() {
        val animation = if (useFatality) {
            "bench/knitting/fatality"
        } else {
            "bench/knitting/end"
        }

        playAnimation(animation)
        playAnimation("bench/end")
        val target: ScriptTarget = HitActor()
        target.setExclusive(true)
        postCommand(SetTargetCommand(target))
        addCommand(StandUpAction())
    }

    private val cat: CatActor
        get() = scene.cat

    override fun onStart() {
        grandmaActor.resetAnimation()
        stage = 1

        if (hasFlag(1).not()) {
            playAnimation("bench/start")
            playAnimation("bench/knitting/start")
        }

        knitInteraction = KnittingActivity(grandmaActor, cat)
        knitInteraction.attach(this)
        grandmaActor.setInteraction(knitInteraction)
    }

    override fun onIdle() {
        if (knitInteraction.state != KnittingActivity.KnittingState.FINISH) {
            val script = knitInteraction.script

            if (cat.isScriptQueued(script).not()) {
                cat.queueScript(script)
            }

            // The activity's script must already be grandma's script; a mismatch throws.
            check(grandmaActor.script == script)

            // Hand over to the interaction once the cat joins in
            if (cat.script == script) {
                if (cat.currentScript is CatScript) {
                    runInteraction(knitInteraction)
                    return
                }

                // Reached when the cat runs the activity script but its current script is not a
                // CatScript. In debug mode it throws; otherwise it logs the error and falls
                // through to the default loop.
                val script = cat.currentScript
                val msg = "cat.currentScript is not ScriptCat, stack=${script?.formatStack(", ")}"
                if (Clock.isDebug) {
                    error(msg)
                }

                DebugLogger.error(msg)
            }
        }

        playAnimation("bench/knitting/default")

        stitchCount += 1
        // Since maxStitches is 10, finishKnitting first runs on the 11th counted idle step, and
        // again on any later step.
        if (stitchCount > maxStitches) {
            finishKnitting()
        }
    }

    override fun acceptsBaseAnim(baseAnim: String): Boolean {
        return false
    }

    companion object {
    }
}
