/*
 * Drives one Script's commands, with one command current at a time. Queued, inserted or deferred
 * commands get the script and have run called at once. update ticks the current command, and while
 * the script runs, pump calls advance only when the current command is finished or empty. advance
 * pops from the front of the queue, lets the script think when the queue runs dry, and falls back
 * to an EmptyCommand placeholder. Deferred commands join the queue only through flushDeferred.
 */
package command

import kotlin.reflect.KClass
import log.DebugLogger
import rs.core.MpLogger
import app.script.Script

/**
 * CommandProcessor is a class that processes commands intended for [Script]s.
 */
class CommandProcessor(
    /** The [Script] for which this processor handles commands. */
    private val script: Script
) {
    private var frozen = false
    /** While blocked, nothing is popped from the queue (see setBlocked). */
    private var blocked = false
    /** When false, update leaves the current command's ticks to its owner. */
    private var ownsTicks = true
    /**
     * Every method that changes the queue sets this back to false.
     */
    private var scheduled = false

    /** Nesting depth of [finishCurrent] calls; the script does not think while nested. */
    private var nestingDepth = 0
    /**
     * Starts as EmptyCommand, so the first pump advances without waiting.
     */
    private var currentType: KClass<*> = EmptyCommand::class

    /** A mutable list representing the command queue. */
    private val queue = mutableListOf<Command>()

    /** A mutable list to hold deferred commands. */
    private val deferred = mutableListOf<Command>()
    /**
     * Placeholder that keeps current non-null; its type matches the initial currentType.
     */
    private var current: Command = EmptyCommand(script)

    private fun assertNotFrozen() {
        // When frozen, an error is only logged, and the calling method goes on to change the
        // queue.
        if (frozen) {
            DebugLogger.error("CommandProcessor is frozen")
        }
    }

    private val isNested: Boolean
        get() = nestingDepth != 0

    fun setFrozen(value: Boolean) {
        frozen = value
    }

    fun setBlocked(value: Boolean) {
        blocked = value
    }

    fun setOwnsTicks(value: Boolean) {
        ownsTicks = value
    }

    fun setScheduled(value: Boolean) {
        if (scheduled == value) return
        scheduled = value
    }

    fun setNestingDepth(value: Int) {
        nestingDepth = value
    }

    fun update(delta: Float) {
        // Update the current command.
        if (ownsTicks) current.update(delta)

        // If the script is running, process any queued up commands.
        if (script.running) {
            pump()
        }
    }

    fun enqueue(cmd: Command) {
        assertNotFrozen()
        queue.add(cmd)
        // The limit is checked after adding, so the 101st command throws before it gets its script
        // or run.
        if (queue.size > 100) {
            throw IllegalStateException("cmdQueue is way too big")
        }

        cmd.script = script
        // run happens at queue time; start comes later, when advance makes the command current.
        cmd.run()
        setScheduled(false)
    }

    fun insertAll(index: Int, cmds: List<Command>) {
        assertNotFrozen()
        // This method checks no size limit; index must lie in 0..queue.size or addAll throws.
        queue.addAll(index, cmds)
        cmds.forEach { cmd ->
            cmd.script = script
            cmd.run()
        }
        setScheduled(false)
    }

    fun enqueueAll(cmds: List<Command>) {
        assertNotFrozen()
        queue.addAll(cmds)
        if (queue.size > 100) {
            throw IllegalStateException("cmdQueue is way too big")
        }

        cmds.forEach { cmd ->
            cmd.script = script
            cmd.run()
        }
        setScheduled(false)
    }

    fun runNow(command: Command) {
        // Moves deferred commands to the front of the queue, then pumps.
        flushDeferred()
        pump()
    }

    fun defer(cmd: Command) {
        assertNotFrozen()
        deferred.add(cmd)
        cmd.script = script
        cmd.run()
        setScheduled(false)
    }

    fun flushDeferred(isUrgent: Boolean = false) {
        // By default deferred commands go ahead of the queue: queue [A,B] with deferred [C]
        // becomes [C,A,B], while urgent gives [A,B,C].
        val index = if (isUrgent) {
            queue.size
        } else {
            0
        }
        queue.addAll(index, deferred)
        deferred.clear()
        setScheduled(false)
    }

    fun reset() {
        // Finishing first lets the current command's finish hooks run before the queue is dropped;
        // deferred commands are kept.
        finishCurrent()
        clearQueue()
    }

    fun pump() {
        if (!script.running) {
            throw IllegalStateException("Script is not running")
        }

        // Only advance if the current command is done or nothing is running.
        if (blocked) return
        if (current.isFinished || currentType == EmptyCommand::class) {
            advance(false)
        }
    }

    fun finishCurrent() {
        // While the depth is raised, any advance reached during this finish skips script.think.
        nestingDepth += 1
        if (!current.isFinished) {
            current.finish()
        }
        nestingDepth -= 1
    }

    fun getDeferred(): List<Command> {
        return deferred
    }

    fun getQueue(): List<Command> {
        return queue
    }

    fun getCurrent(): Command {
        return current
    }

    fun getCurrentType(): KClass<*> {
        return currentType
    }

    fun getNestingDepth(): Int {
        return nestingDepth
    }

    val isQueueEmpty: Boolean
        get() = queue.isEmpty()

    /** The first queued command of [type], or null. */
    fun <T : Any> findCommand(type: KClass<T>): T? = type.javaObjectType.cast(queue.firstOrNull { type.isInstance(it) })

    fun isBusy(): Boolean {
        // A placeholder or a finished command counts as idle.
        return current !is EmptyCommand && !current.isFinished
    }

    fun isScheduled(): Boolean {
        return scheduled
    }

    fun takeLeadingOfType(type: KClass<*>): Command? {
        return queue.takeWhile { type.isInstance(it) }.firstOrNull()
    }

    /**
     * Attempt to advance the current Command.
     * force - Dictates whether an unfinished current command should be finished first.
     */
    fun advance(force: Boolean = true) {
        if (!current.isFinished && current !is EmptyCommand) {
            // Without force, an unfinished real command keeps its slot and nothing is popped.
            if (!force && currentType != EmptyCommand::class) {
                return
            }
            current.finish()
        }

        // The size limit is skipped while MpLogger.rd is true.
        if (queue.size > 100 && !MpLogger.rd) {
            throw IllegalStateException("cmdQueue is way too big")
        }

        do {
            if (queue.isEmpty()) {
                // Let the script think, it may enqueue more commands
                if (script.running) {
                    // Skipped while inside finishCurrent.
                    if (!isNested) {
                        script.think()
                    }

                    // current only changes in startCommand, so an unfinished real command here was
                    // started during think and is left running.
                    if (!current.isFinished && current !is EmptyCommand) {
                        break
                    }
                }

                if (queue.isEmpty()) {
                    // Already idle, so the existing placeholder stays.
                    if (currentType == EmptyCommand::class) {
                        break
                    }
                    // Still empty after thinking: a fresh placeholder is installed and advancing
                    // stops.
                    startCommand(EmptyCommand(script))
                    return
                }
            }
            val next = queue.removeAt(0)
            startCommand(next)

            // A command may already be finished once started, so keep going.
        } while (current.isFinished)
    }

    fun hasMatch(predicate: (Command) -> Boolean): Boolean {
        return queue.any(predicate)
    }

    fun clearQueue() {
        queue.clear()
    }

    fun startCommand(cmd: Command) {
        cmd.script = script
        current = cmd
        // A command whose type is Command::class, as a factory key, is tracked by its runtime
        // class instead.
        currentType = if (cmd.type == Command::class) cmd::class else cmd.type
        script.onCommand(current)
        // Copied before start so the command can act on the request straight away.
        if (script.isNextRequested()) {
            // Pass the script's next request on to the command.
            current.isNextRequested = true
        }
        current.start()
    }

    /**
     * Placeholder that does nothing and never finishes by itself.
     */
    inner class EmptyCommand(script: Script) : Command() {
        init {
            this.script = script
        }

        override val name2: String
            get() = "empty"
    }
}
