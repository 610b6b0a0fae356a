/*
 * Base of grandma's scripts. doStart runs when the script starts; whenever its queue runs dry it
 * is asked for the next step (doUpdate, with doNext as the same hook under another name); proceed
 * lets the queued steps play out and then ends it, and doFinish runs once it has ended. It
 * reaches grandma, the village arena (scene, village()) and its event bus; addAnimation queues a
 * clip, queueCommand a command, startCommand runs a command or a sub-script ahead of the queue.
 * isAnimationBlocked names the base clips the script keeps grandma's walk from replacing.
 */
package app.grandma

import app.level.VillageArena
import app.script.Script
import arena.script.EventBus
import arena.script.ScriptArenaActor
import command.Command
import command.RunScriptCommand

open class ScriptOptions(name: String) : ScriptArenaActor(name) {
    private var proceedRequested = false

    val scene: VillageArena
        get() = arena as VillageArena

    val eventBus: EventBus
        get() = arena.eventBus

    fun grandma(): GrandmaActor = arenaActor as GrandmaActor

    fun village(): VillageArena = scene

    fun addAnimation(name: String) {
        addPlayBlended(name)
    }

    fun playAnimation(name: String) {
        addPlay(name)
    }

    fun queueCommand(cmd: Command) {
        addCommand(cmd)
    }

    fun startCommand(cmd: Command) {
        enqueueNow(cmd)
    }

    fun startCommand(s: Script) {
        enqueueNow(RunScriptCommand(s, null))
    }

    override fun proceed() {
        proceedRequested = true
        super.proceed()
    }

    override fun onStarting() {
        proceedRequested = false
        super.onStarting()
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
        if (proceedRequested) finish() else doUpdate()
    }

    override fun onFinish() {
        super.onFinish()
        doFinish()
    }

    open fun isAnimationBlocked(baseAnim: String): Boolean = false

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
