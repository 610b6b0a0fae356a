/*
 * Couples a grandpa bench script and a grandma bench script in one interaction so they play
 * matching sleep sequences. Each side gets the first four animations of its own list, each
 * followed by a barrier. The grandpa then plays a finish animation, and both sides end with a
 * reset. While it runs, the second actor is drawn one unit above the first; cleanup clears that.
 */
package app.cat.scene

import app.action.ResetAction
import app.grandma.GrandmaBenchScript
import grandpa.GrandpaBenchScript
import app.script.Script
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor

class BenchSleepTransition(
    a: ScriptArenaActor,
    b: ScriptArenaActor,
    startNow: Interaction.StartMode
) :
    Interaction(a, b, startNow) {

    override fun onStop() {
        // NaN clears the pseudo-Z that raiseAboveFirst set.
        second()!!.arenaActor.setPseudoZ(Float.NaN)
    }

    override fun runFirst(s: ScriptArenaActor) {
        // Throws IllegalArgumentException unless the first script is a grandpa bench script.
        require(s is GrandpaBenchScript)
        for (i in 0..3) {
            with(s) {
                addCommand(SleepAnim(GrandpaBenchScript.sleepAnimations[i]))
                addCommand(BarrierCommand())
            }
        }
        with(s) {
            addCommand(SleepAnim("bench/bench_sleep_finish"))
            addCommand(BarrierCommand())
            addCommand(ResetAction())
        }
    }

    override fun runSecond(s: ScriptArenaActor) {
        with(s) {
            // Queued before the type check, so the raise is the first step of the second script.
            addCallback { raiseAboveFirst(s, this@BenchSleepTransition, it) }
        }
        require(s is GrandmaBenchScript)
        for (i in 0..3) {
            with(s) {
                addCommand(BenchAction(GrandmaBenchScript.animations[i]))
                addCommand(BarrierCommand())
            }
        }
        with(s) {
            addCommand(BarrierCommand())
            addCommand(ResetAction())
        }
    }

    private fun raiseAboveFirst(w: ScriptArenaActor, transition: BenchSleepTransition, script: Script) {
        w.arenaActor.setPseudoZ(transition.first()!!.arenaActor.worldZ + 1f)
    }
}
