/*
 * A loop clip run as a step of a scene: the clip plays through once on the actor, and after each
 * pass it plays again with the chance given by weight (0.8 keeps a loop going five passes on
 * average), else the step ends. priority ranks the step among the scene's loops.
 */
package task

import arena.command.PlayAnimationCommand
import arena.script.ScriptArenaActor
import kotlin.random.Random

class BackgroundTask(private val animName: String) : ScriptArenaActor(animName) {
    var priority = 0
    var weight = 0f

    override fun onStart() {
        super.onStart()
        addCommand(PlayAnimationCommand(animName))
    }

    override fun think() {
        if (!isNextRequested() && Random.nextFloat() < weight) {
            addCommand(PlayAnimationCommand(animName))
        } else {
            finish()
        }
    }
}
