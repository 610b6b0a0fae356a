/*
 * Grandpa's and grandma's winter scenes that only the dispatcher starts. In snow angels both lie
 * down in the snow side by side, wave their arms and legs and get up; in the snowball fight they
 * throw snowballs at each other, grandpa first. Each side's role plays its clips once, meets the
 * other at a barrier, and ends; the scene ends with the first role to leave. setup places the two
 * (and shows grandpa's snow angels prop between them until the scene ends).
 */
package interaction

import app.grandma.GrandmaActor
import arena.command.BarrierCommand
import arena.script.Interaction
import arena.script.ScriptArenaActor
import geom.Vector2
import grandpa.Grandpa
import spot.Spot.SpotKind

abstract class PairSnowScene(
    private val grandpa: Grandpa,
    private val grandma: GrandmaActor,
    private val name: String,
    private val grandpaClips: Array<String>,
    private val grandmaClips: Array<String>,
) : Interaction(grandpa, grandma) {
    private val played = HashSet<ScriptArenaActor>()

    override fun name(): String = name

    /** Puts both above the road: grandpa facing right, grandma 200 to his right facing him. */
    override fun setup() {
        grandpa.setLevel(SpotKind.ABOVE_ROAD)
        grandma.setLevel(SpotKind.ABOVE_ROAD)
        grandpa.direction = 2
        grandma.direction = 1
        grandma.worldX = grandpa.worldX + 200f
    }

    override fun runFirst(actor: ScriptArenaActor) = play(actor, grandpaClips)

    override fun runSecond(actor: ScriptArenaActor) = play(actor, grandmaClips)

    private fun play(actor: ScriptArenaActor, clips: Array<String>) {
        if (played.add(actor)) {
            clips.forEach { actor.addPlay(it) }
            actor.enqueue(BarrierCommand())
            return
        }
        finish()
        actor.extractAI()
        actor.finish()
    }
}

class SnowAngelsInteraction(private val grandpa: Grandpa, grandma: GrandmaActor) : PairSnowScene(
    grandpa, grandma, "snow_angels",
    arrayOf("snow_angels/lie_down", "snow_angels/wave", "snow_angels/get_up"),
    arrayOf("snow_angels/lie_down", "snow_angels/wave", "snow_angels/get_up"),
) {
    /** The angels (his prop) show in the snow between the two while the scene plays. */
    override fun setup() {
        super.setup()
        val angels = grandpa.partnerActor()
        angels.attach()
        angels.setWorldPositionXZ(Vector2(grandpa.worldX + 100f, grandpa.worldZ + 1f))
        angels.isVisible = true
    }

    override fun onStop() = grandpa.partnerActor().detach()
}

class SnowballInteraction(grandpa: Grandpa, grandma: GrandmaActor) : PairSnowScene(
    grandpa, grandma, "snowball",
    arrayOf("snowball/throw", "snowball/dodge", "snowball/throw"),
    arrayOf("snowball/dodge", "snowball/throw", "snowball/laugh"),
)
