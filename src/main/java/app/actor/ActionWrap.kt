/*
 * Runs a target as a script of the actor it is started on: the target is bound to the actor, the
 * actor takes the wrap's gait, its direction is turned for a mirrored run and its activity is set
 * to the wrap's activity id, then the target's script runs (given the wrap's action mask) and the
 * wrap ends with it, giving the activity up however it ends. A priority wrap is not ended by a next
 * request.
 */
package app.actor

import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
import geom.Direction
import landscape.ActorScript

class ActionWrap(private val target: ScriptTarget) : ActorScript() {
    var isPriority = false
    var isMirror = false
    var activityId: String? = null
    private var actionMask = 0
    private var gait: String? = null

    fun setActionMask(mask: Int) {
        actionMask = mask
    }

    fun setGait(name: String) {
        gait = name
    }

    override fun requestNext() {
        if (!isPriority) super.requestNext()
    }

    /** While the target's script runs (it ends the wrap), the wrap's empty queue does not end it. */
    override fun think() {
        if (subScript?.isRunning != true) super.think()
    }

    override fun onStart() {
        val arenaActor = actor as ArenaActor
        gait?.let { arenaActor.gaitName = it }
        if (isMirror) arenaActor.direction = Direction.flip(arenaActor.direction)
        activityId?.let { arenaActor.activity = it }
        target.bind(arenaActor)
        val script = target.buildScript()
        if (script == null) {
            finish()
            return
        }
        (script as? ScriptArenaActor)?.actionMask = actionMask
        if (script is ActorScript) script.actor = arenaActor
        runScript(script) { finish() }
    }

    override fun onFinish() {
        super.onFinish()
        val arenaActor = actor as? ArenaActor ?: return
        if (activityId != null && arenaActor.activity == activityId) arenaActor.activity = null
    }
}
