/*
 * Base of an animal that lives on the village level by itself (the pig): launch sets it up once it
 * is loaded (onLoaded, onInit; isActive tells a later launch) and runs the onReady callbacks, and
 * it tells doScriptFinish whenever one of its scripts ends, so the animal can pick
 * its next scene. It keeps its body pose and the kind of spot it stands on, makes the command
 * that changes its pose, and has lit slots tinted by the landscape's light.
 */
package creature

import app.pose.ActorPose
import app.script.Script
import arena.command.ScriptCommand
import arena.script.Arena
import arena.script.ArenaActor
import landscape.applyLightColorTransform
import level.LevelModel
import rs.core.task.BackgroundTask
import rs.core.thread.ThreadController
import spot.Spot
import geom.Direction
import geom.Vector2
import walk.Gait

abstract class LevelActor(arena: Arena) : ArenaActor(arena) {
    var pivotVisible = false
    var pose = ActorPose.STAND
    /** The kind of spot it stands on; the actor goes to that level's depth. */
    var spotKind = Spot.SpotKind.UNDEF
        set(value) {
            field = value
            if (value != Spot.SpotKind.UNDEF) worldZ = LevelModel.level(value).z
        }
    var isActive = false
        private set

    val threadController: ThreadController = ThreadController.current()

    private val readyCallbacks = ArrayList<(ArenaActor) -> Unit>()
    private var launched = false

    var walkGait: Gait
        get() = gaitWalk
        set(value) { gaitWalk = value }

    var runGait: Gait
        get() = gaitRun
        set(value) { gaitRun = value }

    /** Once the actor is loaded (loading it if need be), sets it up and runs the onReady callbacks. */
    fun launch() {
        if (launched) return
        launched = true
        addLoadListener {
            onLoaded()
            onInit()
            isActive = true
            onPlaced()
            val callbacks = readyCallbacks.toList()
            readyCallbacks.clear()
            callbacks.forEach { it(this) }
        }
    }

    /** Stands on the level's spot kind, at its depth. */
    override fun setLevel(kind: Spot.SpotKind) {
        spotKind = kind
        super.setLevel(kind)
    }

    /** Calls [callback] once the actor is launched (launching it if need be): now if it already is. */
    fun onReady(callback: (ArenaActor) -> Unit) {
        if (isActive) callback(this) else readyCallbacks.add(callback).also { launch() }
    }

    /** Shows the actor at the edge of the view behind it, so that it walks in. */
    fun enterFromEdge() {
        worldX = getOffscreenX(Direction.flip(direction))
        isVisible = true
    }

    /** Places the actor anew after its pose or spot changed. */
    fun refresh() = onPlaced()

    /** The world offset that takes the actor out of view going along [direction]. */
    fun computeOffset(direction: Vector2): Vector2 {
        val side = if (direction.x < 0f) 1 else 2
        return Vector2(getOffscreenX(side) - worldX, 0f)
    }

    /** Launches the actor; the task ends once it is ready, after [block] has had it. */
    fun whenLoaded(block: (ArenaActor) -> Unit): BackgroundTask {
        val task = object : BackgroundTask() {
            override fun doStart() {
                onReady {
                    block(it)
                    done()
                }
                if (!isActive) launch()
            }
        }
        task.start()
        return task
    }

    override fun runScript(s: Script) {
        s.finishedEvent.add { script: Script -> doScriptFinish(script) }
        super.runScript(s)
    }

    /** Tints [slots] with the landscape's light at the actor's depth. */
    fun applyLightTint(slots: Array<String>) {
        for (slot in slots) {
            val transform = FloatArray(20).also { for (i in 0 until 4) it[i * 5 + i] = 1f }
            applyLightColorTransform(getContext(), transform, worldZ)
            spineObject.setSlotColorTransform(slot, transform)
        }
    }

    /** The command that brings the actor into [pose]; by default the pose is simply taken. */
    open fun createPoseAction(pose: ActorPose): ScriptCommand = object : ScriptCommand() {
        override val name: String
            get() = "pose"

        override fun start() {
            this@LevelActor.pose = pose
            finish()
        }
    }

    /** Back to standing still. */
    open fun resetState() {
        pose = ActorPose.STAND
        stopWalking()
    }

    /** Tells whoever shows the actor that it changed. */
    fun markDirty() {
        changeEvent.dispatch(this)
    }

    fun stopWalking() {
        isMoving = false
    }

    /** Ends the script the actor runs now, if any. */
    fun stopCurrentScript() {
        getCurrentScript()?.let { if (it.isRunning) it.cancel() }
    }

    protected open fun onLoaded() {}
    protected open fun onInit() {}
    protected open fun onPlaced() {}
    protected open fun doScriptFinish(script: Script) {}
}
