/*
 * Grandpa, the village's old man: a human on the grandpa skeleton who owns his props (mermaid,
 * stick, splashes) and runs his own routine once launched. The routine starts the next scene each
 * time one ends: an unwrapped gift first, then, while he has the energy, now and then one of the
 * scenes whose availability check passes (fishing, mushrooms, sunbathing, snowman, swimming,
 * mowing, skiing, skating), else the default wander. His energy (state) drains during scenes and
 * comes back during the wander.
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import app.village.gift.Gift
import state.GrandpaState
import village.human.AbstractHuman
import village.human.BackgroundTask
import village.human.SceneBase
import kotlin.random.Random

class Grandpa(arena: Arena) : AbstractHuman(arena) {
    val state = GrandpaState()

    private var routineRunning = false
    private var currentScene: ScriptArenaActor? = null

    private val mermaid by lazy { MermaidActor(arena).also { it.onAddToArena() } }
    private val stick by lazy { StickActor(arena).also { it.onAddToArena() } }
    private val splash by lazy { WaterSplashActor(arena).also { it.onAddToArena() } }
    private val splashLoop by lazy { WaterPlopActor(arena).also { it.onAddToArena() } }

    init {
        setName("grandpa")
        skeleton = "grandpa"
    }

    fun getMermaid(): MermaidActor = mermaid

    fun getStick(): StickActor = stick

    fun getSplash(): WaterSplashActor = splash

    fun getSplashLoop(): WaterPlopActor = splashLoop

    /** The actor's scale relative to the skeleton's design size; scene offsets are given in it. */
    fun scaleFactor(): Float = getScale() / DESIGN_SCALE

    fun launch() {
        startGrandpaRoutine()
    }

    /** Starts (or restarts) the routine: from now on every ended scene is followed by the next. */
    fun startGrandpaRoutine() {
        routineRunning = true
        runWhenReady { runNextScene() }
    }

    private fun runWhenReady(block: () -> Unit) {
        if (isLoaded) block() else changeEvent.once { if (isLoaded && !isDisposed()) block() }
    }

    private fun runNextScene() {
        if (!routineRunning || isDisposed()) return
        val scene = chooseScene()
        currentScene = scene
        goThenRun(scene) { ended ->
            if (currentScene === ended) currentScene = null
            // A cancelled scene was interrupted by someone who now drives grandpa.
            if (!ended.isCancelled) runNextScene()
        }
    }

    private fun chooseScene(): ScriptArenaActor {
        val gift = findGift()
        if (gift != null) {
            val unwrapper = GrandpaUnwrapGift.GiftUnwrapper(this, gift)
            unwrapper.script?.let { return it as ScriptArenaActor }
        }
        if (state.isAvailable() && Random.nextFloat() < SCENE_CHANCE) {
            val available = createScenes().filter { it.isAvailable() }
            if (available.isNotEmpty()) return available.random()
        }
        return GrandpaWanderScene()
    }

    private fun findGift(): Gift? = villageArena.gifts.findFor(getName())

    private fun createScenes(): List<SceneBase> = listOf(
        GrandpaFishingScene(),
        GrandpaMushrooms(),
        GrandpaSunbathe(),
        GrandpaSnowman(),
        GrandpaSwimmingScene(),
        MowScene(),
        GrandpaSkiScript(),
        IceSkatingLevel(),
    )

    override fun tick(delta: Long) {
        super.tick(delta)
        val scene = currentScene
        if (scene != null && scene.isRunning) {
            state.update(delta, active = scene !is GrandpaWanderScene)
        }
    }

    override fun reset() {
        routineRunning = false
        currentScene = null
        super.reset()
    }

    /** Puts the body back to the idle pose of its current angle. */
    fun resetTrack() {
        playAnimation(getIdleAnimation())
    }

    override fun getDefaultSkinNames(): List<String> = listOf("default", "summer", "winter")

    override fun getHandAnimations(direction: Int): Pair<String, String> =
        if (direction == 1) Pair("hand_carry_left", "hand_lowered_left") else Pair("hand_carry_right", "hand_lowered_right")

    override fun getWalkStartMin(): Float = 0.2f

    override fun getWalkEndMin(): Float = 0f

    override fun getWalkEndMax(): Float = 1f

    override fun getScriptParams(): BackgroundTask.Params = BackgroundTask.Params()

    override fun getDefaultClothSkin(): String = "cloth/default"

    /** Grandma, who plays the pair scenes with him. */
    fun partnerActor(): ArenaActor = villageArena.grandma

    companion object {
        /** The actor scale the scenes' offsets were measured at. */
        private const val DESIGN_SCALE = 0.234f

        /** How often the routine tries a scene other than the wander. */
        private const val SCENE_CHANCE = 0.5f
    }
}
