/*
 * One of grandma's random idle scripts: she strolls slowly to one to three spots nearby, one after
 * the other, and stands.
 */
package app.grandma

import actions.IdleAction
import actions.WalkAction
import kotlin.random.Random

class GrandmaStrollScript : ScriptOptions("grandma_stroll") {
    override fun doStart() {
        repeat(Random.nextInt(1, 4)) {
            addCommand(WalkAction().apply {
                setRandomTarget(true)
                setSlow(true)
            })
        }
        addCommand(IdleAction())
    }
}
