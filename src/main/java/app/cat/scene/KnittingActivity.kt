/*
 * Runs a bench scene in which grandma knits next to the cat, with occasional play interludes with
 * the ball of yarn. Each round, `onCounterEven` picks one `KnittingState`, and both update methods
 * translate that shared state into queued animations behind a barrier. After `maxTime` rounds the
 * state becomes FINISH, which releases both actors. `CatKnitTask` puts the cat on the bench next
 * to grandma, and its script keeps the cat there or walks it away once the activity no longer
 * matches.
 */
package app.cat.scene

import app.grandma.GrandmaActor
import app.grandma.GrandmaScript
import app.spine.SpineActor
import arena.command.BarrierCommand
import arena.script.ScriptArenaActor
import sound.SoundNames
import app.bench.BenchController
import app.pose.ActorPose
import walk.CatTarget
import cat.script.Cat
import cat.script.CatScript
import command.WalkToCommand
import app.script.Script
import app.level.Human as CharacterKind
import common.Clock
import geom.Direction
import log.DebugLogger
import geom.Vector2
import rs.core.MpLogger
import rs.core.severe
import app.util.IdSource
import spot.Spot.SpotKind

class KnittingActivity(private val grandma: GrandmaActor, cat: Cat) :
    VillageSceneBase(grandma, cat) {

    /**
     * Number of `tangled_loop` clips queued between the tangled start and end clips.
     */
    private var tangledLoops = 1

    /**
     * Round limit: once `halfCount` exceeds 10, the state is FINISH.
     */
    private val maxTime = 10

    var state = KnittingState.LOOP
        private set

    val activityName = "activity_knit"

    /** The scene's script: grandma's, the first party's, which the cat is to join. */
    val script: ScriptArenaActor
        get() = checkNotNull(first()) { "the knitting has no script yet" }

    /**
     * A current script that is not a `CatScript` throws in debug mode and is only logged
     * otherwise.
     */
    override fun validateScript() {
        super.validateScript()
        if (this.currentScript !is CatScript) {
            val m = "b is not ScriptCat, stack=" + this.currentScript.formatStack(", ")
            if (Clock.debugMode) {
                error(m)
            }
            DebugLogger.log(m)
        }
    }

    /**
     * Maps an actor's name to its knitting animation folder. `getValue` throws
     * `NoSuchElementException` for any name other than "grandma" or "cat".
     */
    private fun animPrefix(t: SpineActor): String {
        return mapOf(
            "grandma" to "cat/knitting",
            "cat" to "grandma/knitting"
        ).getValue(t.name)
    }

    /**
     * Unlike the second actor, this method does not check the script type beyond `require`, and it
     * increments `counter` on every call. In the tangled case, grandma queues the bench and
     * knitting start clips after her tangled end, so knitting resumes.
     */
    override fun runFirst(s: ScriptArenaActor) {
        require(s is GrandmaScript)
        val prefix = animPrefix(s.arenaActor)
        counter++
        s.addCommand(BarrierCommand())
        when (state) {
            KnittingState.LOOP -> {
                s.playAnimation("bench/knitting/default")
            }

            KnittingState.PLAY_EASY -> {
                s.queueAnimation("$prefix/play_easy")
            }

            KnittingState.PLAY_HARD -> {
                s.queueAnimation("$prefix/clew_playing")
            }

            KnittingState.PLAY_TANGLED -> {
                s.queueAnimation("$prefix/tangled_start")
                for (i in 0 until tangledLoops) {
                    s.queueAnimation("$prefix/tangled_loop")
                }
                s.addCommand(BarrierCommand())
                s.queueAnimation("$prefix/tangled_end")
                s.queueAnimation("bench/start")
                s.queueAnimation("bench/knitting/start")
            }

            KnittingState.FINISH -> s.extractAI()
        }
    }

    /**
     * A script that is not a `CatScript` rethrows when `MpLogger.rd` is set; otherwise it is
     * logged and cancelled, and the method returns before touching `counter`.
     */
    override fun runSecond(s: ScriptArenaActor) {
        if (s !is CatScript) {
            val e = IllegalStateException("Unexpected script, id=" + s.formatStack(", "))
            if (MpLogger.rd) {
                throw e
            }
            severe("Unexpected script, id=" + s.getName())
            DebugLogger.error(e)
            s.cancel()
            return
        }
        val prefix = animPrefix(s.arenaActor)
        counter++
        s.addCommand(BarrierCommand())

        when (state) {
            KnittingState.LOOP -> {
                s.playAnimation("$prefix/default")
            }

            KnittingState.PLAY_EASY -> {
                s.playAnimation("$prefix/play_easy")
            }

            KnittingState.PLAY_HARD -> {
                s.playAnimation("$prefix/clew_playing")
            }

            KnittingState.PLAY_TANGLED -> {
                s.playAnimation("$prefix/tangled_start")
                for (i in 0 until tangledLoops) {
                    s.playAnimation("$prefix/tangled_loop")
                }
                s.addCommand(BarrierCommand())
                s.playAnimation("$prefix/tangled_end")
            }

            KnittingState.FINISH -> s.extractAI()
        }
    }

    /**
     * The FINISH check comes first, so play states can no longer be chosen once the limit has
     * passed. In other rounds, tangled play has a 10% chance; otherwise there is a 30% chance of
     * hard or easy play. Worked out, hard or easy play combined happens in about 0.9 × 0.3 = 27%
     * of rounds, and plain LOOP in the remaining 63%.
     */
    override fun onCounterEven() {
        if (halfCount > maxTime) {
            state = KnittingState.FINISH
            return
        }
        state = KnittingState.LOOP
        if (IdSource.nextFloat() < 0.1f) {
            state = KnittingState.PLAY_TANGLED
            return
        }
        if (IdSource.nextFloat() < 0.3f) {
            state = SoundNames.pick(
                arrayOf(
                    KnittingState.PLAY_HARD, KnittingState.PLAY_EASY
                )
            )
        }
    }

    enum class KnittingState {
        LOOP, FINISH, PLAY_HARD, PLAY_EASY, PLAY_TANGLED
    }

    /**
     * Seats the cat on the bench at grandma's bench position shifted by `benchOffset`, at a height
     * of 65 plus the y offset, facing direction 2, and holding its last frame.
     */
    inner class CatKnitTask : CatTarget(SpotKind.BENCH) {
        init {
            setOffset(35 - 1)
            setDistance(
                BenchController.positions().getValue(CharacterKind.GRANDMA).toFloat() + benchOffset.toArray()[0]
            )
            setHeight(65f + benchOffset.toArray()[1])
            setDirection(2)
            setLoop(true)
            setHoldLast(true)
        }

        override fun createScript(): CatScript = CatKnitScript(this@KnittingActivity, this)
        inner class CatKnitScript(private val activity: KnittingActivity, private val task: CatKnitTask) :
            CatScript("CatKnit") {
            // Clears the `pseudoZ` override that `onStart` sets.
            override fun onCancel() {
                cat.setPseudoZ(Float.NaN)
            }

            // Sets `pseudoZ` to one less than the spot's y. With action flag 1 the sit pose is
            // played; otherwise it is applied directly. The `check` throws `IllegalStateException`
            // when the cat has no pending activity, and entering that activity is deferred to a
            // callback.
            override fun onStart() {
                activity.attach(this)
                cat.setPseudoZ(task.findTarget(cat).toArray()[1] - 1f)
                if (hasActionFlag(1)) {
                    addCommand(cat.createPoseAction(ActorPose.SIT))
                } else {
                    cat.pose = ActorPose.SIT
                }
                check(cat.goingActivity != null) { "cat has no goingActivity" }
                addCallback { finishCatSit(it) }
            }

            private fun finishCatSit(g: Script) {
                check(!cat.isDisposed)
                cat.enterGoingActivity()
            }

            // While grandma and the cat are both in the knitting activity and it is not finished,
            // the cat runs an idle sub-script, unless grandma's `activity2` already equals the
            // key. Otherwise the cat walks 100 units forward in its facing direction, at the
            // bench's y, and then proceeds.
            override fun onUpdate() {
                val s = activity.animPrefix(cat)
                if (grandma.isActivityAssigned(activity.activityName) &&
                    cat.isActivityAssigned(activity.activityName) &&
                    activity.state != KnittingState.FINISH
                ) {
                    check(cat.activity == activity.activityName)
                    if (grandma.activity == activity.activityName) return
                    runScript(CatKnitIdleScript(s))
                } else {
                    addCommand(
                        WalkToCommand(
                            Vector2(
                                cat.worldX + Direction.xFactor(cat.direction) * 100f,
                                activity.theme.level(SpotKind.BENCH)
                                    .z
                            )
                        )
                    )
                    proceed()
                }
            }

            private val grandma: GrandmaActor
                get() = activity.grandma

            // Replays the given prefix's default clip on every update.
            inner class CatKnitIdleScript(private val prefix: String) : CatScript("CatKnitIdle") {
                override fun onUpdate() {
                    playAnimation("$prefix/default")
                }
            }
        }
    }

    companion object {
        /**
         * The x component, -110, is added to the cat's bench distance, and the y component, 0, to
         * its height.
         */
        private val benchOffset = Vector2(
            -110f, 0f
        )
    }
}
