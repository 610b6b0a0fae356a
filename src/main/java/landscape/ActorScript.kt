/*
 * A script that drives one actor. The actor is set before start (LandscapeActor.runScript does
 * it); scripts run through runScript get the same actor and run at once as sub-scripts. On
 * starting, the script takes a fresh config from createConfig and, given a target x, walks the
 * actor there.
 */
package landscape

import app.action.MoveToAction
import app.script.Script
import geom.Vector2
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

    private var targetX = Float.NaN
    private var active = false

    fun setTargetX(x: Float) {
        targetX = x
    }

    fun hasTargetX(): Boolean = !targetX.isNaN()

    /** Marks the script as the one the actor acts on now. */
    fun setActive(value: Boolean) {
        active = value
    }

    fun isActive(): Boolean = active

    fun hasActor(): Boolean = myActor != null

    open fun createConfig(): ScriptConfig = ScriptConfig()

    /** Starts [script] now as the sub-script; [onFinish] runs when it ends. */
    open fun runScript(script: Script, onFinish: ((Script) -> Unit)? = null) {
        if (onFinish != null) script.finishedEvent.once(onFinish)
        if (script is ActorScript && !script.hasActor() && hasActor()) script.actor = actor
        startSubScript(script)
    }

    override fun onStarting() {
        config = createConfig()
        if (!targetX.isNaN()) {
            val a = actor
            addCommand(MoveToAction(Vector2(targetX, a.worldZ)))
        }
    }

    override fun getName(): String = id ?: super.getName()
}
