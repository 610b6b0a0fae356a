/*
 * Grandma: a human on the grandma skeleton who, once launched, keeps her wander routine
 * (GrandmaWanderScript) running: it is restarted whenever it ends by itself, while a cancel
 * (someone else taking her over) leaves her to that script, and she goes back to it when that
 * script ends by itself. She holds the task she is busy with (milking, the tree) while the routine
 * runs it. Her routine spawn-locks her (keeps her in the scene).
 */
package app.grandma

import app.actor.ActionWrap
import app.level.VillageArena
import app.script.Script
import arena.script.Arena
import grandpa.GrandmaKnittingScript
import arena.script.ScriptTarget as Task
import tasks.MilkingTask
import village.human.AbstractHuman
import village.human.BackgroundTask
import yo.lib.mp.model.landscape.LandscapeInfo

class GrandmaActor(arena: Arena) : AbstractHuman(arena) {
    private var routineRunning = false
    private var task: Task? = null

    init {
        setName("grandma")
        skeleton = "grandma"
    }

    /** She starts in sight at her start place, the house door. */
    fun launch() {
        setWorldPositionXZ(nav.getNode(2).position)
        startGrandmaRoutine()
    }

    /** She stands where she is (no walk under way): grandpa may take his place beside her. */
    val isWaiting: Boolean
        get() = !isMoving

    fun startGrandmaRoutine() {
        routineRunning = true
        if (isLoaded) runRoutine() else changeEvent.once { if (isLoaded && !isDisposed()) runRoutine() }
    }

    /** A script that ends by itself (not taken over), a scene or her wander, leaves her idle: she goes back to her routine. */
    override fun runScript(s: Script) {
        s.finishedEvent.once { if (getCurrentScript() === s && !s.isCancelled && !isDisposed()) startGrandmaRoutine() }
        super.runScript(s)
    }

    private fun runRoutine() {
        if (!routineRunning || isDisposed()) return
        // Her routine keeps her in the scene (as the cat's wander locks its spawn): her scripts (the bench) expect it.
        spawnLocked = true
        goThenRun(GrandmaWanderScript())
    }

    /** The landscape's info, where she keeps her timestamps (the milking, the milk bowl). */
    var landscapeInfo = LandscapeInfo("")
        private set

    override fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
        this.landscapeInfo = landscapeInfo
    }

    /** Milks the cow now (the dispatcher's "milk") if it can be booked, then goes back to her routine. */
    fun goMilking() {
        val cow = (arena as VillageArena).cow
        val milking = MilkingTask(this, cow)
        milking.prepare()
        if (!cow.tryReserve(milking.id())) return
        setTask(milking)
        activity = milking.id()
        runScript(ActionWrap(milking.Step())) { startGrandmaRoutine() }
    }

    /**
     * Knits on the bench while the cat plays with the clew (the dispatcher's "clew"); [flags] are
     * the scene's (1: she sits on the bench already). Then she goes back to her routine.
     */
    fun playWithClew(flags: UInt) {
        val knitting = GrandmaKnittingScript()
        knitting.setFlags(flags)
        goThenRun(knitting) { startGrandmaRoutine() }
    }

    /** Moves her to her start place (the house entrance), as a scene that shows her there needs. */
    fun placeAtStart() {
        placeAtEntrance()
    }

    fun setTask(value: Task?) {
        task = value
    }

    /** Busy while she holds a task or is in (or on her way to) an activity. */
    fun isBusy(): Boolean = task != null || activity != null || goingActivity != null

    fun clearActivity() {
        exitActivity()
    }

    override fun reset() {
        routineRunning = false
        task = null
        super.reset()
    }

    override fun getDefaultSkinNames(): List<String> = listOf("default", "summer", "winter")

    override fun getHandAnimations(direction: Int): Pair<String, String> =
        if (direction == 1) Pair("hand_carry_left", "hand_lowered_left") else Pair("hand_carry_right", "hand_lowered_right")

    override fun getWalkStartMin(): Float = 0.2f

    override fun getWalkEndMin(): Float = 0f

    override fun getWalkEndMax(): Float = 1f

    override fun getScriptParams(): BackgroundTask.Params = BackgroundTask.Params()

    override fun getDefaultClothSkin(): String = "cloth/default"

    /** Her state as her routine reads it: blocked while a scene holds her spawn lock (spawnLockCount), not merely spawned. */
    inner class State {
        fun isBlocked(): Boolean = isSpawnLockHeld()
    }

    fun state(): State = State()
}
