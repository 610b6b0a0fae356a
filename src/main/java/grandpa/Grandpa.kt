/*
 * Grandpa, the village's old man: a human on the grandpa skeleton who owns his props (mermaid, sausage,
 * stick, splashes, snow angels) and runs his own routine once launched. The routine starts the next scene each
 * time one ends by itself (his own or a dispatched one): an unwrapped gift first, then, while he
 * has the energy, now and then one of the scenes whose availability check passes (fishing,
 * mushrooms, sunbathing, snowman, swimming, mowing, skiing, skating), else the default wander. His
 * energy (state) drains during scenes and comes back during the wander; once it is spent he winds
 * up the scene he plays. In the pair scenes he walks up to grandma and keeps beside her (followTo,
 * followGrandma).
 */
package grandpa

import arena.script.Arena
import arena.script.ArenaActor
import arena.script.ScriptArenaActor
import animation.AnimationBuilder
import animation.AnimationSet
import app.action.MoveToAction
import app.script.Script
import rs.core.thread.ThreadController
import app.spine.Draft
import geom.Direction
import geom.Vector2
import app.village.gift.Gift
import state.GrandpaState
import village.human.AbstractHuman
import village.human.BackgroundTask
import village.human.HomeAnimations
import village.human.SceneBase
import walk.Gait
import kotlin.random.Random

class Grandpa(arena: Arena) : AbstractHuman(arena) {
    val state = GrandpaState()

    private var routineRunning = false
    private var currentScene: ScriptArenaActor? = null

    private val mermaid by lazy { MermaidActor(arena).also { it.onAddToArena() } }
    private val sausage by lazy { SausageActor(arena).also { it.onAddToArena() } }
    private val stick by lazy { StickActor(arena).also { it.onAddToArena() } }
    private val splash by lazy { WaterSplashActor(arena).also { it.onAddToArena() } }
    private val splashLoop by lazy { WaterPlopActor(arena).also { it.onAddToArena() } }
    private val sled by lazy { SledActor(arena).also { it.onAddToArena() } }
    private val snowAngels by lazy { SnowAngelsActor(arena).also { it.onAddToArena() } }

    init {
        setName("grandpa")
        skeleton = "grandpa"
    }

    /** The clips he leaves and enters the house with (a scene's outfit may bring its own). */
    var homeAnimations = DEFAULT_HOME
        private set

    private var busy = false

    @JvmName("mermaidActor")
    fun getMermaid(): MermaidActor = mermaid

    @JvmName("stickActor")
    fun getStick(): StickActor = stick

    /** The sausage he holds out to the dog. */
    fun prop(): SausageActor = sausage

    @JvmName("splashActor")
    fun getSplash(): WaterSplashActor = splash

    @JvmName("splashLoopActor")
    fun getSplashLoop(): WaterPlopActor = splashLoop

    @JvmName("sledActor")
    fun getSled(): SledActor = sled

    /** Sits him on the sled, shown under him and playing [animName]. */
    fun attachSpine(animName: String) {
        sled.isVisible = true
        sled.startAnimation(0, animName, false)
    }

    /** He and the sled start just out of view behind him (each ride crosses the view), facing his way. */
    fun startSled() {
        worldX = offscreenX(Direction.reverse(direction))
        sled.direction = direction
        sled.worldX = worldX
        sled.worldZ = worldZ + 1f
    }

    /** Busy while a scene holds him at a spot (fishing): others leave him be. */
    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
    }

    /** Walks with the clip and speed of [set] (a scene's outfit) until setWalkAnimation. */
    fun setAnimationSet(set: AnimationSet) {
        val gait = Gait(set.moveAnimation)
        set.speed?.let { gait.setSpeed(it.getValue()) }
        setGait(gait)
    }

    private var skinSource: Draft? = null

    /**
     * The draft a scene dresses him from (its clip set and settings); its moving clip becomes the
     * clip of his walk (the scene walks him in the walk gait). Null gives him back his own walk.
     */
    fun setSkinSource(value: Draft?) {
        skinSource = value
        gaitWalk.setAnimationName((value?.type as? AnimationBuilder)?.movingWalkAnim)
    }

    fun requireSkinSource(): Draft = checkNotNull(skinSource)

    /** The clips he leaves and enters the house with; null gives back the default ones. */
    fun setHeadPose(value: HomeAnimations?) {
        homeAnimations = value ?: DEFAULT_HOME
    }

    /** Walks with the gait [name] again. */
    fun setWalkAnimation(name: String) {
        setGait(gaits[name] ?: Gait(name))
    }

    fun setHomeAnimations(value: HomeAnimations) {
        homeAnimations = value
    }

    /** The actor's scale relative to the skeleton's design size; scene offsets are given in it. */
    fun scaleFactor(): Float = getScale() / DESIGN_SCALE

    fun launch() {
        startGrandpaRoutine()
    }

    /** Starts (or restarts) the routine: from now on every ended scene is followed by the next. */
    fun startGrandpaRoutine() {
        routineRunning = true
        // His routine keeps him in the scene (spawn-locked, as grandma's does): his scenes read it.
        spawnLocked = true
        runWhenReady { runNextScene() }
    }

    private fun runWhenReady(block: () -> Unit) {
        if (isLoaded) block() else changeEvent.once { if (isLoaded && !isDisposed()) block() }
    }

    private fun runNextScene() {
        if (!routineRunning || isDisposed()) return
        val scene = chooseScene()
        currentScene = scene
        // The next scene follows through runScript's hook (a cancelled one was interrupted by someone who now drives grandpa).
        goThenRun(scene) { ended -> if (currentScene === ended) currentScene = null }
    }

    /**
     * A script that ends by itself, his routine's scene or a dispatched one, leaves him idle: he goes
     * back to his routine, once the finish is handled (posted, as the dog's restart is), unless
     * someone took him meanwhile.
     */
    override fun runScript(s: Script) {
        s.finishedEvent.once {
            if (getCurrentScript() === s && !s.isCancelled) ThreadController.current().post { if (getCurrentScript() == null && !isDisposed()) startGrandpaRoutine() }
        }
        super.runScript(s)
    }

    private fun chooseScene(): ScriptArenaActor {
        val gift = findGift()
        if (gift != null) {
            val unwrapper = GrandpaUnwrapGift.GiftUnwrapper(this, gift)
            unwrapper.buildScript()?.let { return it as ScriptArenaActor }
        }
        if (state.isAvailable() && Random.nextFloat() < SCENE_CHANCE) {
            // A scene checks its availability on the actor that would play it.
            val available = createScenes().onEach { it.actor = this }.filter { it.isAvailable() }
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
        // Any scene he plays (his routine's or a dispatched one) tires him, the wander rests him.
        val scene = currentScene?.takeIf { it.isRunning } ?: getCurrentScript() as? SceneBase
        if (scene != null && scene.isRunning) {
            val wasAvailable = state.isAvailable()
            state.update(delta, active = scene !is GrandpaWanderScene)
            // Spent, he winds up the scene he plays (the ones that go on pass after pass end so).
            if (wasAvailable && !state.isAvailable() && scene is SceneBase) scene.requestExit()
        }
    }

    override fun reset() {
        routineRunning = false
        currentScene = null
        super.reset()
    }

    /** The run of a dash into the water: a faster run. */
    fun getSprintGait(): Gait = Gait("run").apply { setTimeScale(SPRINT_TIME_SCALE) }

    /** The clothes he swims in. */
    fun getSwimOutfit(): String = "cloth/swim"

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

    /** The angels he and grandma leave in the snow: the snow angels scene waits on it and shows it. */
    fun partnerActor(): SnowAngelsActor = snowAngels

    /** Whether [other] stands within two follow gaps of him on the ground. */
    fun isCloseTo(other: ArenaActor): Boolean =
        getWorldPositionXZ().minus(other.getWorldPositionXZ()).length() <= 2 * FOLLOW_GAP

    /**
     * He walks to [dx], [dz] from where [other] stands now: after what his running script has
     * queued, or as a walk of its own when nothing runs.
     */
    fun followTo(other: ArenaActor, dx: Float, dz: Float) {
        val walk = MoveToAction(Vector2(other.worldX + dx, other.worldZ + dz))
        val current = getCurrentScript() as? ScriptArenaActor
        if (current != null && current.isRunning) {
            current.addCommand(walk)
            return
        }
        runScript(object : ScriptArenaActor("follow") {
            override fun onStart() {
                super.onStart()
                addCommand(walk)
            }
        })
    }

    /** He takes his place beside [grandma] again, on the side he stands on. */
    fun followGrandma(grandma: ArenaActor) {
        val side = if (worldX < grandma.worldX) -1f else 1f
        followTo(grandma, side * FOLLOW_GAP, 0f)
    }

    companion object {
        private val DEFAULT_HOME = HomeAnimations("home_out/default", "home_in/default")

        /** The actor scale the scenes' offsets were measured at. */
        private const val DESIGN_SCALE = 0.234f

        /** How often the routine tries a scene other than the wander. */
        private const val SCENE_CHANCE = 0.5f

        private const val SPRINT_TIME_SCALE = 1.5f

        /** How far beside grandma he keeps when he walks with her. */
        private const val FOLLOW_GAP = 75f

        /** His small gestures, one of which closes a scene's cue (a head scratch, a look at the sky). */
        fun cueAnimations(): Array<String> = arrayOf(
            "mini_scene/forgot_something",
            "mini_scene/it_seemed",
            "mini_scene/look_in_the_sky",
            "mini_scene/scratch_beard",
            "mini_scene/scratch_head",
            "mini_scene/pluck_a_flower",
            "mini_scene/thinkig_like_steve",
        )
    }
}
