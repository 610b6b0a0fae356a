/*
 * A scene two actors play together. Its parties are given as the actors or as their scripts; a
 * script joins with attach, which injects the interaction's AI into it: whenever the script's
 * queue runs dry, the hook of its side (runFirst or runSecond) plans the next commands. Every
 * joined script is a participant of the others, so a BarrierCommand holds each one until all
 * participants reach their barriers. start runs once (onStart) and attaches the sides the start
 * mode names whose scripts are known; finish runs once (onStop). A role (GrandpaRole, GrandmaRole,
 * CatRole) is a party's side as a script that joins the scene when it starts on that party's actor.
 */
package arena.script

abstract class Interaction(
    private val firstParty: Any,
    private val secondParty: Any,
    private val startMode: StartMode = StartMode.BOTH,
) {
    enum class StartMode { FIRST, SECOND, BOTH }

    private var firstScript: ScriptArenaActor? = firstParty as? ScriptArenaActor
    private var secondScript: ScriptArenaActor? = secondParty as? ScriptArenaActor

    var isStarted = false
        private set
    var isFinished = false
        private set

    /** Whether the scene can still be played. */
    open fun isAvailable(): Boolean = !isFinished

    fun first(): ScriptArenaActor? = firstScript

    fun second(): ScriptArenaActor? = secondScript

    fun start() {
        if (isStarted) return
        isStarted = true
        onStart()
        if (startMode != StartMode.SECOND) firstScript?.let { attach(it) }
        if (startMode != StartMode.FIRST) secondScript?.let { attach(it) }
    }

    /** Joins [script], the script of one party, to the scene and drives it from now on. */
    fun attach(script: ScriptArenaActor) {
        when {
            script === firstScript || script.actor === firstParty -> firstScript = script
            script === secondScript || script.actor === secondParty -> secondScript = script
            else -> throw IllegalArgumentException("script is of neither party: $script")
        }
        val parties = listOfNotNull(firstScript, secondScript)
        parties.forEach { it.pendingCallbacks.addAll(parties) }
        if (script.aiFunc == null) script.injectAI(this, ::drive)
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        onStop()
    }

    private fun drive(script: ScriptArenaActor) {
        if (script === firstScript) runFirst(script) else runSecond(script)
    }

    /** A party's side of the scene as a script: started on that party's actor, it joins the scene. */
    open inner class Role : ScriptArenaActor("role") {
        override fun onStart() {
            super.onStart()
            attach(this)
        }
    }

    inner class GrandpaRole : Role()

    inner class GrandmaRole : Role()

    inner class CatRole : Role()

    protected open fun onStart() {}
    protected open fun onStop() {}
    protected open fun runFirst(actor: ScriptArenaActor) {}
    protected open fun runSecond(actor: ScriptArenaActor) {}
}
