/*
 * Plays a one-shot fright while grandma's spine is locked. doStart requires the mermaid activity,
 * and doFinish unlocks the spine and stops effects.
 */
package app.grandma

import command.AnimationCommand
import village.human.HumanScript

class MermaidReactionScript : ScriptOptions("ScriptGrandmaMermaidReaction") {

    override fun doStart() {
        val grandma = grandma()
        check(grandma.activity == "activity_mermaid")
        grandma.lock {}
        addCommand(HumanScript.StopEffects())
        addCommand(AnimationCommand("mermaid/fright", AnimationCommand.Mode.PEEK))
        proceed()
    }

    override fun doFinish() {
        grandma().releaseLock()
        stopEffects()
    }

    companion object {
    }
}
