/*
 * Base of every scene script: a queue of commands run one at a time by a CommandProcessor, and at
 * most one active sub-script. start runs the starting hooks and fires startedEvent; each advance
 * ticks the current command and the sub-script, and moves the queue on. When the queue runs dry,
 * think is asked for more; by default it finishes the script. finish and cancel end the script
 * once: the sub-script and the current command are ended, onFinish and complete run, finishedEvent
 * fires and the parent is told. postCommand has two uses: Command.finish reports a finished
 * command through it, and scripts enqueue an unfinished command with it. A script that nothing else
 * runs is moved on by a ticker; onTick hears every tick. AwaitScript waits for another script to end.
 */
package app.script

import command.CallbackCommand
import command.Command
import command.CommandProcessor
import command.DelayAction
import command.RunScriptCommand
import creature.Ticker
import rs.core.event.Signal
import scriptconfig.ScriptOutcome

open class Script {
    /** Ends when [script] has ended (at once when there is none or it is not running). */
    class AwaitScript(private val script: Script?) : Script() {
        override fun onStart() {
            val s = script
            if (s == null || !s.isRunning) finish() else s.finishedEvent.once { finish() }
        }

        override fun think() {}
    }

    val processor = CommandProcessor(this)

    val finishedEvent = Signal<Script>()
    val startedEvent = Signal<Script>()

    var parent: Script? = null

    /** The running sub-script, if any. */
    var subScript: Script? = null
        private set

    var running = false
        private set
    val isRunning: Boolean
        get() = running

    var cancelled = false
        private set
    val isCancelled: Boolean
        get() = cancelled

    private var finished = false
    private var starting = false

    /** Set when finish is asked for while the script is still starting. */
    var isFinishPending = false
        private set

    private var nextRequested = false

    /** Moves this script on when no actor or parent script runs it (a herd session, a head). */
    private var ticker: Ticker? = null

    fun isFinished(): Boolean = finished

    /** Whether the script is inside start (its onStarting/onStart hooks run now). */
    val isStarting: Boolean
        get() = starting

    fun isNextRequested(): Boolean = nextRequested

    fun setNextRequested(value: Boolean) {
        nextRequested = value
    }

    /** Asks the script to move on; the current command and the sub-script are told too. */
    open fun requestNext() {
        nextRequested = true
        if (running) {
            processor.getCurrent().requestNext()
            subScript?.let { if (!it.isNextRequested()) it.requestNext() }
        }
    }

    /** Drops what a stopped script still had queued or was asked, so that it can start afresh. */
    fun reset() {
        check(!running) { "script is running: ${getName()}" }
        nextRequested = false
        processor.reset()
    }

    open fun getName(): String = this::class.simpleName ?: "script"

    open fun start() {
        check(!running) { "script already running: ${getName()}" }
        running = true
        finished = false
        cancelled = false
        isFinishPending = false
        starting = true
        onStarting()
        onStart()
        starting = false
        if (!running) return
        startedEvent.dispatch(this)
        if (isFinishPending) finish()
    }

    open fun finish() {
        if (!running) return
        if (starting) {
            isFinishPending = true
            return
        }
        end(ScriptOutcome.FINISHED)
    }

    open fun cancel() {
        if (!running) return
        cancelled = true
        end(ScriptOutcome.CANCELLED)
    }

    private fun end(outcome: ScriptOutcome) {
        running = false
        finished = true
        starting = false
        isFinishPending = false
        stopSubScripts()
        processor.reset()
        onFinish()
        complete(outcome)
        finishedEvent.dispatch(this)
        parent?.subScriptEnded(this)
    }

    private fun subScriptEnded(s: Script) {
        if (subScript === s) subScript = null
        onSubScriptFinish(s)
    }

    /** Ticks the current command and the sub-script, then moves the queue on; then onTick. */
    open fun advance(delta: Long) {
        if (!running) return
        processor.update(delta / 1000f)
        if (running) subScript?.advance(delta)
        if (running) onTick(delta)
    }

    /** Has [t] move this script on with its ticks. */
    fun setTicker(t: Ticker) {
        ticker?.remove(this)
        ticker = t
        t.add(this)
    }

    /** Called when the queue runs dry; by default the script is done. */
    open fun think() {
        finish()
    }

    /** Starts [s] as the sub-script; a running one is cancelled first. */
    open fun startSubScript(s: Script) {
        subScript?.let { if (it.running) it.cancel() }
        s.parent = this
        subScript = s
        s.start()
    }

    fun stopSubScripts() {
        val s = subScript ?: return
        subScript = null
        if (s.running) s.cancel()
    }

    /** Starts the queue now instead of at the next tick. */
    open fun proceed() {
        if (running) processor.pump()
    }

    fun addCommand(cmd: Command) {
        processor.enqueue(cmd)
    }

    /**
     * Enqueues [cmd]; a command that is already finished is being reported by Command.finish
     * instead, and goes to [onCommandFinished].
     */
    open fun postCommand(cmd: Command) {
        if (cmd.isFinished) {
            onCommandFinished(cmd)
            return
        }
        addCommand(cmd)
    }

    fun enqueue(cmd: Command) = addCommand(cmd)

    /** Runs [cmd] ahead of the queued commands (a script not started yet runs it first when it starts). */
    fun enqueueNow(cmd: Command) {
        processor.defer(cmd)
        if (running) processor.runNow(cmd) else processor.flushDeferred()
    }

    fun addCallback(callback: (Script) -> Unit) {
        addCommand(CallbackCommand(callback))
    }

    fun addScript(s: Script, onFinish: ((Script) -> Unit)? = null) {
        addCommand(RunScriptCommand(s, onFinish))
    }

    fun addDelay(ms: Long) {
        addCommand(DelayAction(ms))
    }

    /** The chain of running script names from here down, joined by [separator]. */
    fun formatStack(separator: String): String {
        val names = ArrayList<String>()
        var s: Script? = this
        while (s != null) {
            names.add(s.getName())
            s = s.subScript
        }
        return names.joinToString(separator)
    }

    fun describe(): String = "${getName()}, running=$running, command=${processor.getCurrent().name2}"

    protected open fun onStarting() {}
    protected open fun onStart() {}
    protected open fun onFinish() {}
    protected open fun onSubScriptFinish(subScript: Script) {}
    /** Called on every tick while the script runs, with the ms since the last one. */
    protected open fun onTick(delta: Long) {}
    open fun complete(v: ScriptOutcome) {}
    open fun onCommand(cmd: Command) {}
    protected open fun onCommandFinished(cmd: Command) {}
}
