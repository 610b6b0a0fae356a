/*
 * An activity of a creature: it runs the commands it is given one after the other and, whenever
 * they run out, asks onIdle for more, until the next activity is requested. Then onBeforeNext may
 * queue a last few commands (raise the head, step back into the crowd) and the activity finishes
 * when they are done. A child activity can run beside it (runSubScriptParallel); side scripts such
 * as the head and the tail are moved on by the creature's ticker.
 */
package creature

import arena.command.PlayAnimationCommand
import arena.script.ActivityResult
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import app.script.Script
import app.action.MoveToAction
import app.launcher.Launcher
import command.Command
import geom.Vector2
import location.LocationInfo
import command.RunScriptCommand
import rs.core.task.BackgroundTask
import rs.lib.mp.spine.SpineTrackEntry

abstract class IdleActivity(id: String) : ScriptArenaActor(id) {
    /** A persistent child keeps running until the next activity is asked of it. */
    var isPersistent = false

    private var beforeNextDone = false

    fun getCreature(): Creature = arenaActor as Creature

    /** Queues [command] to run after those already queued. */
    fun runSubScript(command: Command) {
        addCommand(command)
    }

    /** Starts [activity] on the same actor beside this one's own commands. */
    fun runSubScriptParallel(activity: IdleActivity) {
        runScript(activity, null)
    }

    fun getChildScript(): IdleActivity? = subScript as? IdleActivity

    /** Ends the child activity and drops the queued commands. */
    fun stopChildren() {
        stopSubScripts()
        processor.clearQueue()
    }

    /**
     * The track entry of the animation this activity plays now, else the actor's base track (an
     * empty one when nothing plays there).
     */
    fun getTrackEntry(): SpineTrackEntry =
        (processor.getCurrent() as? PlayAnimationCommand)?.currentEntry ?: arenaActor.getTrack(0)
            ?: arenaActor.spineObject.state.let { it.getCurrent(0) ?: it.setEmptyAnimation(0, 0f) }

    override fun onStarting() {
        beforeNextDone = false
        super.onStarting()
        onInit()
    }

    override fun think() {
        if (aiFunc != null) {
            super.think()
            return
        }
        if (isNextRequested()) {
            if (!beforeNextDone) {
                beforeNextDone = true
                onBeforeNext()
                if (!processor.isQueueEmpty) return
            }
            finish()
            return
        }
        onIdle()
    }

    override fun onStart() {
        super.onStart()
        if (running) doStart()
    }

    override fun onFinish() {
        super.onFinish()
        onFinished()
        doFinish()
    }

    /**
     * Ends this activity (after its queued commands); once the actor's current script has ended,
     * not cancelled, the actor runs [s] in its place.
     */
    fun runNext(s: Script) {
        complete()
        val current = arenaActor.getCurrentScript()
        if (current == null || !current.isRunning) arenaActor.runScript(s)
        else current.finishedEvent.once { if (!it.isCancelled) arenaActor.runScript(s) }
    }

    /** Whether the activity's sound is on; a change is told to onEnabledChanged. */
    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            onEnabledChanged(value)
        }

    /** Whether the activity has been started (it may have ended since). */
    val isStarted: Boolean
        get() = running || isFinished()

    protected open fun onEnabledChanged(enabled: Boolean) {}

    private var interruptible = true

    fun isInterruptible(): Boolean = interruptible

    fun setInterruptible(value: Boolean) {
        interruptible = value
    }

    /** A hand-over task the activity may take on (going out of sight, say); true if it did. */
    open fun startTask(): Boolean = false

    /** A script that ends at once: the end of a pass. */
    class EndScript : Script() {
        override fun onStart() {
            finish()
        }
    }

    private var cancelable = true

    fun isCancelable(): Boolean = cancelable

    fun setCancelable(value: Boolean) {
        cancelable = value
    }

    /** Kept running whatever the actor's other activities ask. */
    private var alwaysActive = false

    fun isAlwaysActive(): Boolean = alwaysActive

    fun setAlwaysActive(value: Boolean) {
        alwaysActive = value
    }

    /** Where the activity takes place: the target that brings the actor there. */
    open fun createTarget(): ScriptTarget = ScriptTarget()

    /** Ends the activity once its queued commands are done, instead of asking onIdle for more. */
    fun complete() = setNextRequested(true)

    /** Queues [s] to run after the commands already queued. */
    fun attach(s: Script) {
        addScript(s)
        endAfterExit(s)
    }

    /** Starts [task] when the queue reaches it; the activity goes on beside it. */
    fun attach(task: BackgroundTask) = addCallback { task.start() }

    /** Queues [s] last and starts the queue now. */
    fun runWith(s: Script) {
        addScript(s)
        endAfterExit(s)
        proceed()
    }

    /** A way out of the location ([LocationInfo]) is the activity's last step: it ends after it. */
    private fun endAfterExit(s: Script) {
        if (s is LocationInfo) addCallback { complete() }
    }

    /** Starts [command] beside the queue when the queue reaches it; the queue goes on at once. */
    fun addParallel(command: Command) = addCallback {
        val side = object : ScriptArenaActor("parallel") {}
        side.actor = actor
        side.addCommand(command)
        side.setTicker(arena.ticker)
        side.start()
    }

    /** Runs [s] as the last step of this pass: the activity goes on once it has ended. */
    fun runFinalScript(s: Script) = addScript(s)

    /** Queues the scene clip [name]. */
    fun loadScene(name: String) = addPlay(name)

    /** Queues [command] as the last step of this pass. */
    fun runFinalScript(command: Command) = addCommand(command)

    /** Faces [direction] and walks the creature to the spot of [place] in the village. */
    fun goTo(place: Launcher.Location, direction: Int) {
        val map = arena.contextHolder
        val spot = if (place == Launcher.Location.ROAD) map.getRoad() else map.getYardSpot()
        arenaActor.direction = direction
        (arenaActor as? Creature)?.setLocation(place)
        addCommand(MoveToAction(Vector2(arenaActor.worldX, spot.getZ())))
    }

    /** Runs [s] when the queue reaches it and calls [onFinish] with it when it ends. */
    fun runChild(s: Script, onFinish: (Script) -> Unit) = addScript(s, onFinish)

    /** Runs [s] ahead of the queued commands. */
    fun runScriptNow(s: Script) = enqueueNow(RunScriptCommand(s, null))

    /** Calls [block] once the commands queued so far are done. */
    fun whenDone(block: () -> Unit) = addCallback { block() }

    /** Drops the queued commands. */
    fun resetQueue() = processor.clearQueue()

    /** Queues [command] after those already queued. */
    fun add(command: Command) = addCommand(command)

    /** Queues the clip [name] on the actor's base track. */
    fun playAnimation(name: String, loop: Boolean = false) = addPlay(name, loop)

    override fun onActivityRequest(activityId: String): ActivityResult = checkActivity(activityId)

    protected open fun onInit() {}

    protected open fun doStart() {}

    protected open fun doFinish() {}

    protected open fun onIdle() {}

    protected open fun onBeforeNext() {}

    protected open fun onFinished() {}

    open fun checkActivity(activityId: String): ActivityResult = ActivityResult.REJECT
}
