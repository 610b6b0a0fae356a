/*
 * A scene two actors play together. Its parties are given as the actors or as their scripts; a
 * script joins with attach, which injects the interaction's AI into it: whenever the script's
 * queue runs dry, the hook of its side (runFirst or runSecond) plans the next commands. Every
 * joined script is a participant of the others, so a BarrierCommand holds each one until all
 * participants reach their barriers. start runs once (onStart) and attaches the sides the start
 * mode names whose scripts are known; finish runs once (onStop), when the last side it drives is let go. A role (GrandpaRole, GrandmaRole,
 * CatRole) is a party's side as a script of that party's kind that joins the scene when it starts on
 * that party's actor; where the scene has a part of its own for that party (sideScript), the role runs
 * that part (part) in its place.
 * The dispatcher reads its activity name, asks it to set up the parties' places, and places others
 * by its direction and level (its first party's).
 */
package arena.script

import app.action.MoveToAction
import app.grandma.GrandmaScript
import cat.script.CatScript
import grandpa.GrandpaBase
import geom.Vector2
import spot.Spot.SpotKind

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

    /** The scripts the scene drives now. */
    private val joined = HashSet<ScriptArenaActor>()

    /** Joins [script], the script of one party, to the scene and drives it from now on. */
    fun attach(script: ScriptArenaActor) {
        register(script)
        joined.add(script)
        if (script === secondScript) {
            currentScript = script
            validateScript()
        }
        val parties = listOfNotNull(firstScript, secondScript)
        parties.forEach { it.pendingCallbacks.addAll(parties) }
        if (script.aiFunc == null) script.injectAI(this, ::drive)
    }

    /** Makes [script] its party's script in the scene (first(), second()) without driving it yet. */
    fun register(script: ScriptArenaActor) {
        when {
            script === firstScript || script.actor === firstParty -> firstScript = script
            script === secondScript || script.actor === secondParty -> secondScript = script
            else -> throw IllegalArgumentException("script is of neither party: $script")
        }
    }

    /** The second party's script as it joins, for validateScript to check. */
    protected lateinit var currentScript: ScriptArenaActor

    /** Checks the second party's script as it joins; by default any script will do. */
    protected open fun validateScript() {}

    /** [script] is let go (its AI taken out): once the scene drives none, it is finished. */
    fun release(script: ScriptArenaActor) {
        if (joined.remove(script) && joined.isEmpty()) finish()
    }

    fun finish() {
        if (isFinished) return
        isFinished = true
        onStop()
    }

    private fun drive(script: ScriptArenaActor) {
        if (script === firstScript) runFirst(script) else runSecond(script)
    }

    /** The scene's activity name: its class name in snake case (GrandpaSwings is grandpa_swings). */
    open fun name(): String = javaClass.simpleName.replace(Regex("([a-z])([A-Z])"), "$1_$2").lowercase()

    /** Places the parties before the scene starts; a scene with places of its own overrides it. */
    open fun setup() {}

    /** The way the scene faces: that of its first party. */
    fun direction(): Int = firstActor().direction

    /** The level the scene is played on: that of its first party. */
    fun level(): SpotKind = firstActor().level

    private fun firstActor(): ArenaActor = firstParty as? ArenaActor ?: (firstParty as ScriptArenaActor).arenaActor

    /** A party's side of the scene as a script: started on that party's actor, it joins the scene. */
    open inner class Role : ScriptArenaActor("role") {
        override fun onStart() {
            super.onStart()
            join(this)
        }
    }

    /** The script [role] runs as its side where the scene wants one of its own (it joins itself); null: the role joins. */
    protected open fun sideScript(role: ScriptArenaActor): ScriptArenaActor? = null

    /**
     * [target], a part of the scene's own (a ScriptTarget holding its party's script), as [role]'s side: its script
     * is that party's in the scene from now on (attached when the scene starts, or at once if it has started). Run,
     * the target is bound to the actor, which walks to the target's place (its point, or its distance or offset
     * from the first party) and takes the target's facing before the script, which gets the role's flags.
     */
    protected fun part(role: ScriptArenaActor, target: ScriptTarget): ScriptArenaActor {
        val side = target.createScript() as ScriptArenaActor
        side.actor = role.actor
        register(side)
        if (isStarted) attach(side)
        return object : ScriptArenaActor("part") {
            override fun onStart() {
                super.onStart()
                target.bind(arenaActor)
                val lead = firstActor()
                val dx = target.getDistance().takeUnless { it.isNaN() } ?: target.offsetX
                when {
                    target.getPointIndex() >= 0 -> addCommand(MoveToAction(nav.getNode(target.getPointIndex()).position))
                    arenaActor !== lead && dx != 0f -> addCommand(MoveToAction(Vector2(lead.worldX + dx, lead.worldZ)))
                }
                addCallback { target.applyTo(arenaActor) }
                side.actionMask = actionMask
                addScript(side)
            }
        }
    }

    /** Started on its party's actor, [role] joins the scene, or runs the side script the scene wants instead. */
    private fun join(role: ScriptArenaActor) {
        val side = sideScript(role)
        // The side takes the flags its role was given (by the role script it runs in).
        side?.actionMask = (role.parent as? ScriptArenaActor)?.actionMask ?: role.actionMask
        if (side == null) attach(role) else role.addScript(side)
    }

    /** Grandpa's side: one of his scripts (the scenes drive his side as a GrandpaBase). */
    inner class GrandpaRole : GrandpaBase("role") {
        override fun onStart() {
            super.onStart()
            join(this)
        }

        /** Released by the scene (its AI taken out), the side has nothing more to do: it ends. */
        override fun onIdle() {
            finish()
        }
    }

    /** Grandma's side: one of her scripts (a GrandmaScript). */
    inner class GrandmaRole : GrandmaScript("role") {
        override fun onStart() {
            super.onStart()
            join(this)
        }

        /** Released by the scene (its AI taken out), the side plays out what it queued and ends. */
        override fun onIdle() {
            proceed()
        }
    }

    /** The cat's side: one of its scripts (a CatScript). */
    inner class CatRole : CatScript("role") {
        override fun onStart() {
            super.onStart()
            join(this)
        }
    }

    protected open fun onStart() {}
    protected open fun onStop() {}
    protected open fun runFirst(actor: ScriptArenaActor) {}
    protected open fun runSecond(actor: ScriptArenaActor) {}
}
