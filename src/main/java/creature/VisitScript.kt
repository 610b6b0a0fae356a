/*
 * The plainest scene of a village actor or creature: it may move to a level first, then comes in
 * (shown) from `span` behind the place it starts at, walks (or runs) there, plays its clips one
 * after the other, goes on `span` ahead, and is hidden there if it came in. The flags are the
 * script's action mask. The horse, tractor, ufo, witch, dragon and holiday scenes and the creature
 * flights are this with their own clips. A StayScript plays its clips where the actor stands.
 */
package creature

import app.action.MoveToAction
import chance.Chance
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import geom.Direction
import geom.Vector2
import spot.Spot.SpotKind

open class VisitScript(id: String, private vararg val clips: String) : ScriptArenaActor(id) {
    protected var entering = true
    protected var leaving = true
    protected var span = 600f
    protected var sprint = false
    private var level: SpotKind? = null

    fun setActor(a: ArenaActor) {
        actor = a
    }

    fun setLevel(kind: SpotKind) {
        level = kind
    }

    fun level(): SpotKind? = level

    /** The road or the strip above it, evenly. */
    fun pickLevel() {
        level = Chance.pickOne(arrayOf(SpotKind.ROAD, SpotKind.ABOVE_ROAD))
    }

    override fun onStart() {
        super.onStart()
        val a = arenaActor
        level?.let { a.setLevel(it) }
        val sign = Direction.sign(a.direction).takeIf { it != 0f } ?: 1f
        val here = Vector2(a.worldX, a.worldZ)
        a.isVisible = true
        if (entering) {
            a.worldX = here.x - sign * span
            addCommand(move(here))
        }
        clips.forEach { addPlay(it) }
        if (leaving) addCommand(move(Vector2(here.x + sign * span, here.y)))
        if (entering && leaving) addCallback { a.isVisible = false }
    }

    private fun move(to: Vector2) = MoveToAction(to).also { it.sprint = sprint }
}

open class StayScript(id: String, vararg clips: String) : VisitScript(id, *clips) {
    init {
        entering = false
        leaving = false
    }
}
