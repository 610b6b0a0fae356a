/*
 * An actor's part in a two-party scene: given the scene (an Interaction) it joins it and lets the
 * scene drive it; given a party's role script, it plays that role. It may mark the actor's
 * activity, resume a scene already under way, and start at a later phase of it.
 */
package behavior

import app.script.Script
import arena.script.Interaction
import arena.script.ScriptArenaActor

class InteractionScript private constructor(private val scene: Interaction?, private val role: Script?) : ScriptArenaActor("interaction") {
    constructor(interaction: Interaction) : this(interaction, null)

    constructor(role: Script) : this(null, role)

    private var resumed = false
    private var activityId: String? = null
    private var phase = 0

    fun setResumed(value: Boolean) {
        resumed = value
    }

    fun setActivityId(value: String) {
        activityId = value
    }

    fun setPhase(value: Int) {
        phase = value
    }

    fun getPhase(): Int = phase

    override fun onStart() {
        super.onStart()
        activityId?.let { arenaActor.activity = it }
        scene?.let {
            it.attach(this)
            if (!it.isStarted || !resumed) it.start()
        }
        role?.let { addScript(it) }
    }

    override fun onFinish() {
        super.onFinish()
        if (activityId != null && arenaActor.activity == activityId) arenaActor.activity = null
    }
}
