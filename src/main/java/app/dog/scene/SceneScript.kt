/*
 * Base of the dog's scene scripts (and of the dispatcher's small activity tasks). onEnter plays
 * when the scene starts; onIdle is asked for more whenever the queue runs dry, onUpdate gets every
 * frame's time. requestFinish or proceed (or a next request, unless the scene is persistent) lets the queued
 * steps play out, then onExit may queue closing steps, and the scene ends when those are done.
 * onInit runs once the scene has ended, finished or cancelled. SceneAnim is a clip of the scene;
 * SetLying the dog's change into lying (or back to standing).
 */
package app.dog.scene

import app.pose.ActorPose
import app.spine.SpineActor
import arena.command.ScriptCommand
import creature.LevelActor
import arena.command.PlayAnimationCommand
import arena.script.ScriptArenaActor
import rs.lib.mp.pixi.Deferred

open class SceneScript(name: String = "") : ScriptArenaActor(name) {
    private var finishRequested = false
    private var exitDone = false
    private var persistent = false

    /** The action mask as bits. */
    val flags: UInt
        get() = actionMask.toUInt()

    val spineActor: SpineActor
        get() = arenaActor
    /** A persistent scene ignores next requests and ends only through requestFinish. */
    fun setPersistent(value: Boolean) {
        persistent = value
    }

    fun requestFinish() {
        finishRequested = true
    }

    /** Starts the queue and lets it play out; the scene then ends (as after requestFinish). */
    override fun proceed() {
        finishRequested = true
        super.proceed()
    }

    override fun onStarting() {
        finishRequested = false
        exitDone = false
        super.onStarting()
    }

    override fun onStart() {
        super.onStart()
        onEnter()
    }

    override fun think() {
        if (aiFunc != null) {
            super.think()
            return
        }
        if (finishRequested || isNextRequested() && !persistent) {
            if (!exitDone) {
                exitDone = true
                onExit()
                if (!processor.isQueueEmpty) return
            }
            finish()
            return
        }
        onIdle()
    }

    override fun advance(delta: Long) {
        super.advance(delta)
        if (running) onUpdate(delta)
    }

    override fun onFinish() {
        super.onFinish()
        onInit()
    }

    protected open fun onEnter() {}
    protected open fun onIdle() {}
    protected open fun onUpdate(dt: Long) {}
    protected open fun onExit() {}
    protected open fun onInit() {}

    /** Asked to leave: true when the scene has seen to it itself. */
    protected open fun onLeave(): Boolean = false

    override fun shouldAutoExit(): Boolean = onLeave()

    /** A clip of the scene, played on the scene's actor. */
    inner class SceneAnim(name: String) : PlayAnimationCommand(name)

    /** The dog lies down (true) or stands up (false), playing the change. */
    @Suppress("FunctionName")
    fun SetLying(lying: Boolean): ScriptCommand = (arenaActor as LevelActor).createPoseAction(if (lying) ActorPose.LIE else ActorPose.STAND)

    /** An event for the scene, such as a tap on the actor. */
    open fun onEvent(e: Deferred) {}
}
