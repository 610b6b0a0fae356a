/*
 * Runs grandma's ice skating. doStart attaches a lazily made skater, switches her clothes and
 * queues the start animation. Each doUpdate queues one random skating loop until targetSteps is
 * reached. The last update then queues the end animation, a request script, an idle command and
 * her walk back, and proceeds. doFinish ends the skating.
 */
package app.grandma

import actions.IdleAction
import arena.script.ScriptTarget
import kotlin.random.Random
import kotlin.random.nextInt
import app.pig.PigJudgeScript
import sound.SoundNames
import village.human.SkatingPlayer as SceneBase
import app.actor.ActionWrap

class IceSkatingScript : ScriptOptions("grandma_ice_skating") {
    private val skater = lazy { createSkater(this) }
    private var step = 0
    private var targetSteps = 0

    init {
        // Restart is marked pending as soon as the script is built.
        setRestartPending(true)
    }

    override fun isAnimationBlocked(baseAnim: String): Boolean = false

    override fun doStart() {
        getSkater().attach()
        // The range is inclusive, so there are 8, 9 or 10 skating loops.
        targetSteps = Random.nextInt(8..10)
        grandma().clothSkin = "skater"
        // With action flag 1, only mood and direction are set; otherwise a loop plays and a
        // request script is added.
        if (hasActionFlag(1)) {
            placeAtNode(18)
            direction = 2
        } else {
            leaveSeat()
            addScript(ActionWrap(ScriptTarget(18)))
        }
        addCommand(SceneBase.PlayAnimAction(getSkater(), "skates/start"))
    }

    override fun doUpdate() {
        if (step < targetSteps) {
            step++
            SoundNames.pick(SKATE_ANIMS).also { anim ->
                addCommand(SceneBase.PlayAnimAction(getSkater(), anim))
            }
        } else {
            // When the pig is not spawn-locked, there is a half chance of it coming to judge.
            if (!scene.pig.spawnLocked && Random.nextFloat() < 0.5f) {
                scene.pig.startScript(PigJudgeScript())
            }
            addCommand(SceneBase.PlayAnimAction(getSkater(), "skates/end"))
            addScript(ActionWrap(ScriptTarget(2)))
            addCommand(IdleAction())
            addCommand(createReturnCommand())
            proceed()
        }
    }

    override fun doFinish() {
        getSkater().finish()
    }

    fun getSkater(): SceneBase = skater.value
    /**
     * Skating is allowed only when the context is enabled and the season is winter.
     */
    override fun isApplicable(): Boolean = !context().isDisabled() && season() == "winter"

    companion object {
        private val SKATE_ANIMS = arrayOf("skates/skating", "skates/skating2", "skates/skating3")

        private fun createSkater(q: IceSkatingScript) = SceneBase(q.scene)
    }
}
