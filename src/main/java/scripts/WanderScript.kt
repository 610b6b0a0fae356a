/*
 * A human's idle routine, run as a SequenceLevel: whenever its queue runs dry it schedules the next
 * sequence, and after the sequence's delay it moves her on (doNext: by default a short stroll to a
 * random spot nearby) and then asks chooseNext what to do; a subclass picks an activity there, or a
 * random idle script (pickRandomScript, among those whose isApplicable holds), or rest (she stands
 * still for a moment). Scripts it starts run as its sub-scripts, and it gives way to any activity
 * the dispatcher asks of her.
 */
package scripts

import actions.IdleAction
import actions.WalkAction
import app.actor.ActionWrap
import app.grandma.ScriptOptions
import app.script.Script
import app.spine.SpineActor
import arena.script.ActivityResult
import arena.script.ScriptTarget
import command.Command
import command.RunScriptCommand
import grandpa.SequenceLevel
import rs.lib.mp.gl.actor.Actor
import village.human.SceneBase
import yo.lib.mp.gl.landscape.context.LandscapeContext

open class WanderScript(id: String) : SequenceLevel(id) {
    /** The scripts she may pick when she has nothing else to do. */
    open fun createRandomScripts(): Array<Script> = emptyArray()

    /** Picks what she does next; by default she rests. */
    open fun chooseNext() {
        rest()
    }

    open fun doNext() {
        walkAround()
    }

    /** Its queue has run dry: the next sequence comes after the sequence's delay. */
    override fun doThinking() = scheduleSequence()

    override fun onSequenceStart() = doNext()

    /** Her picks are her random scripts (pickRandomScript), not sequence actors. */
    override fun getSequenceActors(): Array<SceneBase> = emptyArray()

    /** She strolls to a random spot nearby, then chooses what to do next. */
    fun walkAround() {
        addCommand(WalkAction().apply { setRandomTarget(true) })
        addCallback { chooseNext() }
    }

    /** She stands where she is for a moment, then chooses what to do next. */
    fun waitAround() {
        addCommand(IdleAction())
        addDelay(REST_MS)
        addCallback { chooseNext() }
    }

    /** She stands still for a moment. */
    fun rest() {
        addCommand(IdleAction())
        addDelay(REST_MS)
    }

    /** A random idle script that suits the moment, or null. */
    fun pickRandomScript(): ScriptOptions? =
        createRandomScripts().filterIsInstance<ScriptOptions>().filter { it.isApplicable() }.randomOrNull()

    /** Runs [s] now, ahead of the queued steps. */
    fun startScript(s: Script) {
        startCommand(s)
    }

    fun startCommand(cmd: Command) = enqueueNow(cmd)

    fun startCommand(s: Script) = enqueueNow(RunScriptCommand(s, null))

    /** She is no longer idle: her walk drops the idle carry pose. */
    fun Actor.resetIdle() {
        (this as? SpineActor)?.isIdle = false
    }

    /** Runs [s] once the queued steps are done. */
    fun queueScript(s: Script) {
        addScript(s)
    }

    /** Hands her over to [target]'s script now. */
    fun switchTo(target: ScriptTarget) {
        startCommand(ActionWrap(target))
    }

    fun sun(): LandscapeContext.Sun = gameContext.context.getModel().getSun()

    override fun onActivityRequest(activityId: String): ActivityResult = ActivityResult.ACCEPT

    companion object {
        private const val REST_MS = 3000L
    }
}
