/*
 * One insect of the village: a butterfly by day, a moth or a firefly by night, all on the one
 * butterfly skeleton. It loads that skeleton (createLoadTask, or attachTo before it first flies),
 * plays its trail, height and light clips on numbered tracks, wears the skin of its kind (or the
 * skin of another insect it follows) and runs one flight script at a time.
 */
package village.butterfly

import app.script.Script
import arena.script.Arena
import arena.script.ArenaActor
import rs.core.task.BackgroundTask
import rs.lib.mp.spine.SpineTrackEntry

class ButterflyTask(arena: Arena, val kind: Kind) : ArenaActor(arena) {
    enum class Kind { BUTTERFLY, MOTH, FIREFLY }

    init {
        name = "butterfly"
        setSkel(arrayOf("butterfly.skel"))
    }

    fun setAnimation(trackIndex: Int, name: String, loop: Boolean): SpineTrackEntry = startAnimation(trackIndex, name, loop)

    /** The skin an insect of this kind wears. */
    fun getSkinName(): String = kind.name.lowercase()

    fun setSkin2(name: String?) {
        skin = name
    }

    fun getSkin2(): String? = skin

    /** Loads the skeleton and then calls [onLoaded]. */
    fun createLoadTask(onLoaded: () -> Unit): BackgroundTask =
        createLoadTask().also { task -> task.setOnFinishCallbackFun { onLoaded() } }

    /** Calls [callback] with this actor once its skeleton is loaded. */
    fun attachTo(callback: (ArenaActor) -> Unit) {
        addLoadListener(callback)
    }

    /**
     * Runs [script] as this insect's script once it is loaded; [onFinish] hears when it ends,
     * finished or cancelled.
     */
    fun startScript(script: Script, onFinish: (Script) -> Unit) {
        script.finishedEvent.add { s: Script -> onFinish(s) }
        startScript(script)
    }

    override fun startScript(s: Script) = attachTo { runScript(s) }
}
