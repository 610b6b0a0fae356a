/*
 * Base of the grazing animals: an arena actor with a ticker for its side scripts. launch adds it
 * to the scene (doAdded), sets up its loaded skeleton (setupSkeleton) and the animal (onSetup),
 * then runs what waits for its spawn (doOnSpawn); it tells a low sun (dawn, dusk) from the
 * landscape's sun, keeps the kind of ground it stands on and its shadow's colour by the light.
 */
package creature

import app.pose.ActorPose
import arena.script.Arena
import arena.script.ArenaActor
import app.launcher.Launcher
import app.spine.LegSelector
import geom.Direction
import geom.Vector2
import geom.Vector3
import geom.Span
import command.Command
import spot.Spot

abstract class Creature(arena: Arena) : ArenaActor(arena) {
    private val ticker = Ticker()
    private val spawnCallbacks = ArrayList<() -> Unit>()

    var spotKind = Spot.SpotKind.UNDEF
    var pivotVisible = false
    var isActive = false
        private set

    fun getTicker(): Ticker = ticker

    /** Adds the animal to the scene and sets up its skeleton and itself. */
    fun initAppearance() {
        doAdded()
        setupSkeleton()
        onSetup()
        isActive = true
    }

    /** Sets the animal up, then runs what waits for its spawn. */
    open fun launch() {
        initAppearance()
        val callbacks = spawnCallbacks.toList()
        spawnCallbacks.clear()
        callbacks.forEach { it() }
    }

    /** Runs [block] once the animal is loaded: now if it already is. */
    fun afterInit(block: () -> Unit) = addLoadListener { block() }

    /** Runs [block] once the animal is launched: now if it already is. */
    fun doOnSpawn(block: () -> Unit) {
        if (isActive) block() else spawnCallbacks.add(block)
    }

    fun setSurface(kind: Spot.SpotKind) {
        spotKind = kind
    }

    fun getLightModel(): LightModel = LightModel(getContext())

    private var wanderEnabled = true
    private var directionLocked = false

    /** Whether the animal's own wandering may move it now (a scene takes it over otherwise). */
    fun isWanderEnabled(): Boolean = wanderEnabled

    fun setWanderEnabled(value: Boolean) {
        wanderEnabled = value
    }

    fun isDirectionLocked(): Boolean = directionLocked

    fun setDirectionLocked(value: Boolean) {
        directionLocked = value
    }

    /** Stands the animal in its base pose: no clip of a scene stays on. */
    fun resetPose() = resetAnimation()

    private var location = Launcher.Location.BACKYARD
    private var abducted = false

    fun getLocation(): Launcher.Location = location

    fun location(): Launcher.Location = location

    /** Puts the animal in [value], at that place's depth: the road's centre or the yard spot's. */
    fun setLocation(value: Launcher.Location) {
        location = value
        worldZ = if (value == Launcher.Location.ROAD) arena.contextHolder.getRoad().getCenterZ() else arena.contextHolder.getYardSpot().getZ()
    }

    fun isAbducted(): Boolean = abducted

    /** Taken by the UFO: out of sight until it is set down. */
    fun setAbducted(value: Boolean) {
        abducted = value
        isVisible = !value
    }

    /** Taken by an activity (milking, a scene), so that it is not free to wander. */
    fun isBusy(): Boolean = hasActivity()

    fun isResting(): Boolean = hasActivity()

    fun canWalk(): Boolean = !directionLocked && wanderEnabled

    fun isFree(): Boolean = !hasActivity()

    fun isPresent(): Boolean = isVisible

    fun enter() = enterScene()

    fun leave() {
        isVisible = false
    }

    /** Back in the backyard at its stall. */
    fun goHome() {
        setLocation(Launcher.Location.BACKYARD)
        worldX = getStallX()
    }

    fun startIdle() = resetPose()

    fun prepareWalk() {
        gaitName = "walk"
    }

    fun getStallX(): Float = arena.contextHolder.stallX

    fun getStallPosition(): Vector3 = Vector3(getStallX(), 0f, arena.contextHolder.getYardSpot().getZ())

    /** The stretch of x the animal may walk in: what the view shows at its depth. */
    fun getWalkRange(): Span = arena.getXRange(worldZ).let { Span(it.start, it.endInclusive) }

    fun clampWorldX(x: Float): Float = getWalkRange().let { x.coerceIn(it.min, it.max) }

    /** The point [steps] walk cycles ahead of the animal. */
    fun getPointAhead(steps: Int): Vector2 = Vector2(worldX + Direction.sign(direction) * steps * getCycleDistance(), worldZ)

    /** The per-leg phase offsets of the animal's walk. */
    fun getGaitOffset(): LegSelector? = gaitWalk.maxSpeed

    protected open fun doAdded() {}
    protected open fun setupSkeleton() {}
    open fun createCommand(pose: ActorPose): Command? = null
    open fun playFartIdle() {}
    open fun isPickable(): Boolean = false
    open fun isBlockable(): Boolean = false
    open fun resetState() {}
    open fun isRequestAccepted(request: String): Boolean = false
    open fun resetFlags() {}

    override fun tick(delta: Long) {
        super.tick(delta)
        ticker.tick(delta)
    }

    fun isLowSunAngle(): Boolean = getContext().getModel().getSun().position.elevation < LOW_SUN_DEGREES

    companion object {
        private const val LOW_SUN_DEGREES = 10.0
    }
}
