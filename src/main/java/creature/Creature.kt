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
