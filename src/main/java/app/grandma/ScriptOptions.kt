/*
 * Base of grandma's scripts. doStart runs when the script starts; whenever its queue runs dry it
 * is asked for the next step (doUpdate, with doNext as the same hook under another name), and a
 * step that queues nothing ends it; proceed lets the queued steps play out and then ends it, and
 * doFinish runs once it has ended. It reaches grandma, the village arena (scene, village()) and
 * its event bus; addAnimation queues a clip, queueCommand a command, startCommand runs a command
 * or a sub-script ahead of the queue.
 * isAnimationBlocked names the base clips the script keeps grandma's walk from replacing
 * (canPlayWalkAnim and hasOwnAnimation are the same hook seen from the other side). It is one of
 * the human's own scripts (BackgroundTask), so her head, hands and turns follow it.
 */
package app.grandma

import app.action.MoveToAction
import app.level.VillageArena
import app.script.Script
import app.spine.SpineActor
import arena.script.ArenaActor
import arena.script.EventBus
import arena.script.Landscape
import command.Command
import command.RunScriptCommand
import engine.Engine
import geom.Vector2
import rs.lib.mp.gl.actor.Actor
import village.human.AbstractHuman
import village.human.BackgroundTask
import village.human.HumanScript
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.weather.WeatherRecord

open class ScriptOptions(name: String) : BackgroundTask(name) {
    private var proceedRequested = false
    private var startedAt = 0L
    private var lastCommand: Command? = null
    private var startPosition = Vector2(0f)
    private var restartPending = false

    /** Actors the script needs on the scene while it runs. */
    val requiredActors = ArrayList<Actor>()

    val scene: VillageArena
        get() = arena as VillageArena

    val eventBus: EventBus
        get() = arena.eventBus

    fun grandma(): GrandmaActor = arenaActor as GrandmaActor

    fun grandmaHuman(): AbstractHuman = grandma()

    fun village(): VillageArena = scene

    /** Where her sounds play: the arena's landscape. */
    fun soundPlayer(): Landscape = gameContext

    /** The track her own clips play on beside the body's. */
    fun getLayer(): Int = grandmaHuman().defaultLayer

    fun getAnimationController(): ArenaActor = arenaActor

    /** The mode the script was started in: its action flags. */
    fun getInteractionMode(): Int = actionMask

    /** The weather at the landscape now; while it is not known, calm, dry and not warm. */
    fun weather(): WeatherRecord = gameContext.context.weather ?: WeatherRecord(Float.NaN, "", 0f, 0f, "no")

    fun context(): LandscapeContext = gameContext.context

    /** "winter", "spring", "summer" or "autumn". */
    fun season(): String = context().getSeasonInfo().getSeasonId()

    /** When the script started, in engine time (ms). */
    fun startTime(): Long = startedAt

    fun addAnimation(name: String) {
        addPlayBlended(name)
    }

    fun playAnimation(name: String) {
        addPlay(name)
    }

    fun queueCommand(cmd: Command) {
        lastCommand = cmd
        addCommand(cmd)
    }

    fun startCommand(cmd: Command) {
        lastCommand = cmd
        enqueueNow(cmd)
    }

    /** Runs [callback] when the command started or queued last has finished. */
    fun onFinished(callback: (Command) -> Unit) {
        checkNotNull(lastCommand).finishEvent.add(callback)
    }

    fun waitMs(ms: Long) {
        addDelay(ms)
    }

    /** Ends what runs beside her body clips (see HumanScript.StopEffects). */
    fun stopEffects() {
        HumanScript.stopEffects(grandmaHuman())
    }

    fun startCommand(s: Script) {
        startCommand(RunScriptCommand(s, null))
    }

    /** Has the next start begin afresh: what the script still had queued or was asked is dropped. */
    fun setRestartPending(value: Boolean) {
        restartPending = value
    }

    override fun start() {
        if (restartPending && !running) {
            restartPending = false
            reset()
        }
        super.start()
    }

    /** She is no longer idle: her walk drops the idle carry pose. */
    fun Actor.resetIdle() {
        (this as? SpineActor)?.isIdle = false
    }

    override fun proceed() {
        proceedRequested = true
        super.proceed()
    }

    override fun onStarting() {
        proceedRequested = false
        startedAt = Engine.time()
        startPosition = Vector2(arenaActor.worldX, arenaActor.worldZ)
        super.onStarting()
        arenaActor.defaultSpeed = walkSpeed()
    }

    override fun onStart() {
        super.onStart()
        doStart()
    }

    override fun think() {
        if (aiFunc != null) {
            super.think()
            return
        }
        // Asked to proceed, or to move on (requestNext: her scenes' request to finish), once the queue has played out.
        if (proceedRequested || isNextRequested()) {
            finish()
            return
        }
        doUpdate()
        // A step that queued nothing more leaves the script with nothing to do: it ends (unless it waits when idle).
        if (running && !waitsWhenIdle() && subScript == null && processor.getQueue().isEmpty() && processor.getDeferred().isEmpty()) finish()
    }

    /** Whether a step that queues nothing leaves the script waiting (asked again on the next tick) rather than ended. */
    protected open fun waitsWhenIdle(): Boolean = false

    override fun onFinish() {
        super.onFinish()
        doFinish()
    }

    open fun isAnimationBlocked(baseAnim: String): Boolean = !canPlayWalkAnim(baseAnim)

    open fun canPlayWalkAnim(baseAnim: String): Boolean = !hasOwnAnimation(baseAnim)

    open fun hasOwnAnimation(baseAnim: String): Boolean = false

    /** Whether the script suits the moment (the weather, the season). */
    open fun isApplicable(): Boolean = true

    /** Her walking speed while the script runs, relative to her gait's. */
    open fun walkSpeed(): Float = 1f

    /** Whether she stands at navigation node [node]. */
    fun isAt(node: Int): Boolean =
        nav.getNode(node).position.minus(Vector2(arenaActor.worldX, arenaActor.worldZ)).length() < 1f

    /** While a sub-script (a step it handed on) still runs. */
    fun isBusy(): Boolean = subScript != null

    /** She gets up from where she sits and stands. */
    fun leaveSeat() {
        arenaActor.setStand()
    }

    /** A walk back to where the script found her. */
    fun createReturnCommand(): Command = MoveToAction(startPosition)

    open fun doStart() {}

    open fun doUpdate() {
        doNext()
    }

    /** By default a script with nothing more to do ends. */
    open fun doNext() {
        proceed()
    }

    open fun doFinish() {}
}
