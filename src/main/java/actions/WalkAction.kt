/*
 * The actor walks to a navigation node (plus an offset), or, with a random target, to a point a
 * short way off its current place, kept within the level's walk area (keeping its facing, a short
 * way ahead at its depth, within the view). A slow walk goes at half speed, a run at twice the
 * speed; keepDirection leaves the actor facing as it was; a walk that need not be exact ends near
 * the target. Meanwhile the gait's moving clip loops (it goes on after
 * the walk, until the next clip), and the gait's handler hears when the walk starts and ends.
 */
package actions

import arena.command.ScriptCommand
import geom.Direction
import geom.Vector2
import kotlin.random.Random
import walk.Gait

open class WalkAction(private val target: Int = -1, private val offset: Vector2 = Vector2(0f)) : ScriptCommand() {
    override val name: String
        get() = "walk($target)"

    private var randomTarget = false
    private var slow = false
    private var keepDirection = false
    private var running = false
    private var exact = true
    private var destination = Vector2(0f)
    private var gait: Gait? = null

    fun setRandomTarget(value: Boolean) {
        randomTarget = value
    }

    fun setSlow(value: Boolean) {
        slow = value
    }

    fun setKeepDirection(value: Boolean) {
        keepDirection = value
    }

    /** Runs (the run gait, at twice the speed) instead of walking. */
    open fun setRunning(value: Boolean) {
        running = value
    }

    /** Ends exactly on the target; otherwise once within the actor's minimal distance of it. */
    fun setExact(value: Boolean) {
        exact = value
    }

    /** A direct walk faces the way it goes. */
    fun setDirect(value: Boolean) {
        keepDirection = !value
    }

    override fun start() {
        val here = Vector2(spine.worldX, spine.worldZ)
        destination = findDestination(here)
        val dx = destination.x - here.x
        if (!keepDirection && dx != 0f) spine.direction = if (dx < 0f) 1 else 2
        spine.isMoving = true
        if (running) spine.gaitName = "run"
        // The gait's moving clip plays while the actor goes; its handler hears of the walk.
        val walkTrack = spine.playMoveAnimation()
        gait = spine.moveGait?.also { it.handler?.onCommand(this, walkTrack, 0) }
        super.start()
    }

    protected open fun findDestination(here: Vector2): Vector2 = if (randomTarget && keepDirection) {
        // Keeping its facing, it goes a short way ahead at its depth, within what is seen there.
        val seen = spine.arena.getXRange(here.y)
        Vector2((here.x + Direction.sign(spine.direction) * Random.nextFloat() * RANDOM_RANGE).coerceIn(seen.start, seen.endInclusive), here.y)
    } else if (randomTarget) {
        val step = Vector2(RANDOM_RANGE, 0f).rotate(Random.nextFloat() * 360f).times(Random.nextFloat())
        spine.arena.contextHolder.levelConfig.getWalkArea().bound(here.plus(step))
    } else {
        arenaActor.nav.getNode(target).position.plus(offset)
    }

    protected open fun speed(): Float = (if (slow) SPEED / 2f else SPEED) * (if (running) 2f else 1f)

    /** What is left of the walk, in world units. */
    val distance: Float
        get() = destination.minus(Vector2(spine.worldX, spine.worldZ)).length()

    override fun update(delta: Float) {
        val toGo = destination.minus(Vector2(spine.worldX, spine.worldZ))
        val speed = speed()
        if (toGo.length() <= speed * delta || !exact && toGo.length() <= spine.minDistance || isNextRequested) {
            spine.worldX = destination.x
            spine.worldZ = destination.y
            finish()
            return
        }
        arenaActor.controller.move(toGo, speed, delta)
    }

    override fun onFinish() {
        spine.isMoving = false
        (gait?.handler as? Gait.GaitHandler)?.onFinish()
    }

    companion object {
        /** World units a second. */
        const val SPEED = 60f
        private const val RANDOM_RANGE = 100f

        fun create(target: Int): WalkAction = WalkAction(target)
    }
}
