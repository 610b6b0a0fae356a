/*
 * One side of a two-actor interaction: runs the role's script on the actor, under the activity's
 * name while it runs (pending until the scene enters it; cleared after, if still that), locked against other scenes when asked.
 * HumanRoleScript and AnimalRoleScript are this for the humans and the animals.
 */
package creature

import app.script.Script
import arena.script.ScriptArenaActor

open class RoleScript(private val role: Script) : ScriptArenaActor("role") {
    private var activityName: String? = null

    fun setActivityName(value: String) {
        activityName = value
    }

    @JvmName("lockRole")
    fun setLocked(value: Boolean) {
        isLocked = value
    }

    override fun onStart() {
        super.onStart()
        // The actor is on its way to the activity (a scene's part enters it on arrival), unless already in it
        // (what it was in before, ended or not, is left).
        activityName?.let { if (!arenaActor.isActivityAssigned(it)) arenaActor.run { exitActivity(); goingActivity = it } }
        addScript(role)
    }

    override fun onFinish() {
        super.onFinish()
        if (activityName != null && (arenaActor.activity == activityName || arenaActor.goingActivity == activityName)) arenaActor.exitActivity()
    }
}
