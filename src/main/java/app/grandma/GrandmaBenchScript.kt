/*
 * Keeps grandma sitting on a bench. It plays the bench start animation first. Each later update
 * queues either another idle loop or, once idleLimit has passed, the end animation and then
 * proceed. While she is idle, it answers interaction requests on the event bus and turns her head
 * toward the tractor, toward approaching grandpa, and toward the senders of bark and road
 * warnings. The event bus subscriptions are made in doStart and removed in doFinish, so onEvent
 * only runs between those two calls.
 */
package app.grandma

import app.cat.scene.BenchSleepTransition
import app.cat.scene.BenchWakeTransition
import app.dog.scene.DogActor
import app.level.Human
import arena.command.ScriptCommand
import arena.script.EventBus
import arena.script.EventBus.Event
import arena.script.Interaction
import arena.script.ScriptArenaActor
import arena.script.ScriptArenaActor.ApproachData
import arena.script.ScriptTarget
import cat.script.GrandmaBench as ShareTextFormatter
import util.Clock as BuildInfo
import grandpa.GrandpaBenchScript as LocationData
import level.LevelModel
import grandpa.ArtistActor as PaintingScript
import log.DebugLogger
import rs.core.MpLogger
import rs.core.p
import rs.lib.mp.gl.actor.Actor
import spot.Spot
import village.human.AbstractHuman

class GrandmaBenchScript : ScriptOptions("grandma_bench"), EventBus.EventListener<Event> {
    /**
     * Once true, the next doUpdate queues bench/end and proceeds, and canFinishBench starts
     * returning false.
     */
    private var done = false
    /**
     * Counts accepted interaction responses; BenchAction stops posting interaction_request once
     * this reaches 2.
     */
    private var interactionCount = 0
    /**
     * Names that isAnimationBlocked always lets through; it includes the four wake-up names from
     * the companion array by index, so that array needs at least four entries.
     */
    private val animations = arrayOf(
        "bench/start",
        "bench/end",
        "bench/idle",
        benchAnimations[0],
        benchAnimations[1],
        benchAnimations[2],
        benchAnimations[3],
        "monalisa/start",
        "monalisa/idle",
        "monalisa/reaction",
        "bench/sleep_start",
        "bench/sleep_idle",
        "bench/sleep_finish",
        "bench/pet_dog",
    )
    /**
     * Lazy, so the bench location in BenchMoveTask's init is only picked on the first read of
     * target.
     */
    private val moveTask = lazy { BenchMoveTask() }

    /**
     * Listed names and anything starting with cat/pet are never blocked; all other names fall back
     * to the base rule.
     */
    override fun isAnimationBlocked(baseAnim: String): Boolean =
        when {
            animations.contains(baseAnim) -> false
            baseAnim.startsWith("cat/pet") -> false
            else -> super.isAnimationBlocked(baseAnim)
        }

    override fun doStart() {
        requiredActors += scene.grandpa
        addCommand(BenchAction("bench/start"))
        // All six subscriptions are undone together by eventBus.unsubscribe in doFinish.
        eventBus.subscribe("appear", this)
        eventBus.subscribe("disappear", this)
        eventBus.subscribe("dog_bark", this)
        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("interaction_request", this)
        eventBus.subscribe("interaction_response", this)
        // When grandpa comes within 100, onActorSpawned turns her head toward him.
        addApproach(ApproachData("grandpa", dist = 100f))
        // Posted with pOnceOnly; doFinish clears it again by its name.
        eventBus.post(Event("grandma_bench", this, enabled = true))
    }

    override fun doFinish() {
        p("ScriptGrandmaBench.doFinish()")
        eventBus.unsubscribe(this)
        eventBus.remove("grandma_bench")
    }

    override val target: ScriptTarget get() = moveTask.value

    override fun doUpdate() {
        // If grandma has lost her spawn lock, debug builds throw. Other builds report the error
        // and force a respawn, so the rest of the update runs with her present.
        if (!grandma().spawnLocked) {
            val e = IllegalStateException("Grandma is not spawned unexpectedly")
            if (BuildInfo.isDebug) {
                throw e
            }
            DebugLogger.report(e)
            grandma().spawnLocked = true
        }
        // Ends a held interaction that has become disabled. The slot is then cleared on every
        // update, so canFinishBench only sees a held interaction that a response set since the
        // last update.
        val held = interaction
        if (held != null && held.isFinished) {
            interaction?.finish()
        }
        interaction = null

        // Example: with idleLimit at 180, an update at 180.1 elapsed seconds sets done and queues
        // bench/end in that same call.
        if (elapsedSeconds > idleLimit) {
            done = true
        }

        if (done) {
            addCommand(BenchAction("bench/end"))
            proceed()
        } else {
            addCommand(BenchAction("bench/idle"))
        }
    }

    override fun onApproach(data: ApproachData) {
        // Throws if the approach data arrives without an actor.
        val actor = checkNotNull(data.cachedActor)
        if (actor.getName() == "grandpa") {
            walkTo(actor)
        }
    }

    override fun onEvent(event: Event) {
        p("===" + owner().getName() + ".onEvent(" + event.name + ")")
        when (event.name) {
            "appear" -> {
                val script = event.sender as ScriptArenaActor
                // Only a tractor's appearance makes her head target it.
                if (script.owner().getName() == "tractor") {
                    grandmaHuman().setHeadVariation(
                        AbstractHuman.HeadVariation.TARGET,
                        script.owner()
                    )
                }
            }

            "disappear" -> {
                val script = event.sender as ScriptArenaActor
                // Resets her head only if the vanishing tractor is her current target, so a
                // different target is kept.
                if (script.owner().getName() == "tractor" && grandmaHuman().target == script.owner()) {
                    grandmaHuman().setHeadVariation(AbstractHuman.HeadVariation.RANDOM)
                }
            }

            "interaction_response" -> {
                val script = checkNotNull(event.sender)
                // Only a LocationData sender answering 1 counts. A coin flip then chooses the
                // sleep or wake transition, both in BOTH mode.
                if (script is LocationData && event.value == 1) {
                    interactionCount++
                    val pickedInteraction =
                        if (random.nextInt(2) == 0) BenchSleepTransition(
                            script,
                            this,
                            Interaction.StartMode.BOTH
                        ) else BenchWakeTransition(
                            script,
                            this,
                            Interaction.StartMode.BOTH
                        )

                    interaction = pickedInteraction
                }
            }

            "interaction_request" -> {
                p("ScriptGrandmaBench, interaction-request...")
                val other = checkNotNull(event.sender)
                // The main actor running a PaintingScript always gets a response of 1.
                if ((other as? ScriptArenaActor)?.owner() == scene.grandpa &&
                    scene.grandpa.getCurrentScript() is PaintingScript
                ) {
                    p("ScriptGrandmaBench, interaction-request artist")
                    eventBus.post(Event("interaction_response", this, 1))
                } else if (other is DogActor && other.getHumanType() == Human.GRANDMA) {
                    p("ScriptGrandmaBench, interaction-request dog")
                    eventBus.post(
                        Event(
                            "interaction_response",
                            this,
                            if (canFinishBench()) 1 else 0
                        )
                    )
                } else if (other is ShareTextFormatter) {
                    p("ScriptGrandmaBench, interaction-request cat")
                    eventBus.post(
                        Event(
                            "interaction_response",
                            this,
                            if (canFinishBench()) 1 else 0
                        )
                    )
                }
            }

            "beware_road", "dog_bark" -> {
                // The sender's owner becomes her head target; a sender of null throws.
                walkTo((event.sender as? ScriptArenaActor)?.owner() ?: throw IllegalStateException("Required value was null."))
            }
        }
    }

    /**
     * Leaving bench/end blends in 0.25 seconds; every other pair uses the base time.
     */
    override fun getMixDuration(cur: String, next: String): Float =
        if (cur == "bench/end") 0.25f else super.getMixDuration(cur, next)

    override fun requestNext() {
        super.requestNext()
        p("ScriptGrandmaBench.requestFinish()")
    }

    override fun getFlipAnimation(walkAnim: String, allowTurn: Boolean): String? {
        // For the bench start and end animations, the turn is rotation/0 when turning is allowed
        // and null otherwise.
        if (walkAnim != "bench/start" && walkAnim != "bench/end") {
            return super.getFlipAnimation(walkAnim, allowTurn)
        }
        return if (allowTurn) "rotation/0" else null
    }

    /**
     * True only while grandma is spawn-locked, done is unset and no interaction is held.
     */
    private fun canFinishBench(): Boolean =
        grandma().spawnLocked && !done && interaction == null

    // Turns grandma's head to the actor while she sits on the bench
    private fun walkTo(spineObject: Actor) {
        // The head turn only happens while the first track is bench/start or bench/idle, and 8000
        // is passed as the turn's third argument.
        if (arrayOf("bench/start", "bench/idle").contains(
                getSpineActor().getFirstTrackName()
            )
        ) {
            grandmaHuman().setHeadVariation(AbstractHuman.HeadVariation.TARGET, spineObject, 8000)
        }
    }

    private inner class BenchMoveTask : ScriptTarget() {

        init {
            priority = 34
            // The location is picked once at random on the bench, when the task is built.
            val bench = LevelModel.level(Spot.SpotKind.BENCH)
            setX(bench.pickX())
            setZ(bench.z)
            setRadius(65)
            count = 1
            setLoop(true)
        }

        override fun ownerScript(): GrandmaBenchScript = this@GrandmaBenchScript
    }

    /**
     * Plays one named animation on track 0 without looping; she moves with the clip, and the
     * command ends with it.
     */
    inner class BenchAction(private val actionName: String) : ScriptCommand() {

        override fun start() {
            this@GrandmaBenchScript.getAnimationController().playAnimation(0, actionName, false)
            // Each idle start asks for a partner with the current interaction mode, until two
            // responses have been accepted.
            if (actionName == "bench/idle" && interactionCount < 2) {
                this@GrandmaBenchScript.eventBus.post(
                    Event(
                        "interaction_request",
                        this@GrandmaBenchScript,
                        this@GrandmaBenchScript.getInteractionMode()
                    )
                )
            }
        }

        override fun update(dt: Float) {
            waitForTrackEnd(0, dt)
        }

        override val name = "action"
    }

    companion object {
        private val benchAnimations = arrayOf(
            "bench/wake_up_grandpa",
            "bench/wake_up_grandpa2",
            "bench/wake_up_grandpa3",
            "bench/wake_up_grandpa4"
        )

        /**
         * Exposes the same array instance as benchAnimations, not a copy.
         */
        val animations: Array<String>
            get() = benchAnimations

        /**
         * The limit in seconds compared with getElapsedSeconds: 10 when MpLogger.rd is set,
         * otherwise 180.
         */
        private val idleLimit = if (MpLogger.rd) 10f else 180f
    }
}
