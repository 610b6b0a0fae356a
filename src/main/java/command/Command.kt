/*
 * Base for commands that run on behalf of a Script. A processor assigns the script and calls run
 * when the command is queued. It calls start when the command becomes current and update on every
 * frame. Finishing marks the command done and calls onFinish. It then dispatches finishEvent with
 * the command and calls script.postCommand.
 */
package command

import rs.core.event.Signal
import app.script.Script
import kotlin.reflect.KClass

abstract class Command {
    /**
     * Must be assigned before finish runs, because finish calls postCommand on it.
     */
    lateinit var script: Script

    /**
     * Type this command was created under, see [CommandFactory]
     */
    var type: KClass<*> = this::class
    var isFinished: Boolean = false
        private set
    var isNextRequested: Boolean = false
    private var active = true

    /** Captures the stack at the point this command was created. */
    private var creationTrace: Exception = Exception()

    /**
     * Event signal that occurs when this command finishes
     */
    val finishEvent: Signal<Command> = Signal()

    fun run() {
        onRun()
    }

    open fun finish() {
        // Repeated calls return here, so listeners and postCommand fire only once.
        if (isFinished) {
            return
        }
        isFinished = true
        onFinish()
        finishEvent.dispatch(this)
        script.postCommand(this)
    }

    fun isActive(): Boolean {
        return active
    }

    abstract val name2: String

    open fun requestNext() {
        isNextRequested = true
    }

    open fun onFinish() {}
    protected open fun onRun() {}
    open fun onStart() {}
    protected open fun onUpdate() {}

    protected fun setActive(value: Boolean) {
        active = value
    }

    open fun start() {
        onStart()
    }

    open fun update(delta: Float) {
        onUpdate()
    }
}
