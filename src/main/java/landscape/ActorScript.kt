/*
 * A script that drives one actor. The actor is set before start (LandscapeActor.runScript does
 * it); scripts run through runScript get the same actor and run at once as sub-scripts. On
 * starting, the script takes a fresh config from createConfig.
 */
package landscape

import app.script.Script
import rs.lib.mp.gl.actor.Actor
import scriptconfig.ScriptConfig

open class ActorScript(var id: String? = null) : Script() {
    private var myActor: Actor? = null

    open var actor: Actor
        get() = checkNotNull(myActor) { "actor not set: ${getName()}" }
        set(value) {
            myActor = value
        }

    var config: ScriptConfig? = null
        private set

    fun hasActor(): Boolean = myActor != null

    open fun createConfig(): ScriptConfig = ScriptConfig()

    /** Starts [script] now as the sub-script; [onFinish] runs when it ends. */
    open fun runScript(script: Script, onFinish: ((Script) -> Unit)? = null) {
        if (onFinish != null) script.finishedEvent.once(onFinish)
        startSubScript(script)
    }

    override fun onStarting() {
        config = createConfig()
    }

    override fun getName(): String = id ?: super.getName()
}
