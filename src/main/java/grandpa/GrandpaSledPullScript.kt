/*
 * Has grandpa pull a sled carrying a partner, the pig or grandma. onStart switches him to the sled
 * skin offscreen, waits for the partner's approach task, then gives the partner its own sled
 * script. Each tick keeps the partner on grandpa's position until that script is cancelled, which
 * sets finished and advances this script. An endless RepeatScript keeps the ride going, and
 * onFinish restores the walking skin and bounds.
 */
package grandpa

import arena.script.ArenaActor
import command.WaitTaskCommand
import common.RepeatScript
import geom.Direction
import app.grandma.GrandmaWanderScript
import app.grandma.SledScript
import app.pig.PigSledScript
import spot.Spot
import rs.core.task.BackgroundTask

class GrandpaSledPullScript(private val partner : ArenaActor) : GrandpaBase("ScriptGrandpaSledPull") {

    /**
     * Set when the partner's script reports cancellation; it stops onTick from moving the partner
     * and keeps onFinish from advancing it.
     */
    private var finished : Boolean = false

    override fun isWinter(): Boolean {
        return !grandpaState.isBlocked() && season == "winter"
    }

    override fun onStart() {
        prepareActor()
        grandpa.skin = "sled"
        grandpa.setAnimation("sled/0")
        grandpa.bounds.assign(grandpa.getCurrentBounds())
        grandpa.setLocationId(Spot.SpotKind.UNDEF)
        grandpa.direction = Direction.random()
        grandpa.worldX = grandpa.offscreenX(Direction.reverse(grandpa.direction))
        grandpa.isVisible = true // (a scene before, as the ski's, may have left him hidden)
        addCommand(WaitTaskCommand(partner.currentScript as? BackgroundTask))
        doNext {
            partner.resetAnimation()
            partner.direction = grandpa.direction
            if (partner.name == "pig") {
                // The pig may face either way; onTick shifts it when it faces against grandpa.
                partner.direction = Direction.random()
            }

            val partnerScript = when (partner.name) {
                "pig" -> PigSledScript()
                "grandma" -> {
                    val wander = GrandmaWanderScript()
                    wander.addScript(SledScript())
                    wander
                }
                else -> error("Unexpected partner ${partner.name}")
            }
            partner.runScript(partnerScript) { script ->
                if (script.cancelled) {
                    finished = true
                    requestNext()
                }
            }
        }
        val c = RepeatScript()
        c.setEndless(true)
        addScript(c)
        scheduleIdle()
    }

    override fun onTick(time: Long) {
        if (finished) return

        partner.worldX = grandpa.worldX
        if (partner.name == "pig" && partner.direction != grandpa.direction) {
            // Example: scale 1 and directionSign +1 shift the pig by −358 on x.
            partner.worldX += partner.scale * -179f * grandpa.directionSign * 2
        }
        partner.worldZ = grandpa.worldZ + 2f
    }

    override fun onFinish() {
        // Cancellation passes on to the partner; a normal finish only advances the partner's
        // script, and does nothing if the partner already ended it.
        if (cancelled) {
            partner.currentScript?.cancel()
        } else if (!finished) {
            partner.currentScript?.requestNext()
        }
        grandpa.skin = "walk"
        grandpa.bounds.assign(grandpa.getDefaultBounds())
        releaseActor()
    }

    companion object
}
