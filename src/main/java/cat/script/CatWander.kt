/*
 * Drives a cat's free roaming, one decision per tick. It first looks for a priority target: a
 * navigation target, a bench or milk target, or a tree target. Failing that, it may start a winter
 * snow, night sleep, tree swing or UFO abduction script. Otherwise it walks to a cached default
 * target, which the Picker may redirect; after a redirected walk it either picks a fight with the
 * second cat or chills. Grandma activities come in through acceptActivity, which sets busy until
 * the endActivity callback clears it. The "beware_road" listener is registered in onStart and
 * removed in onFinish.
 */
package cat.script

import app.ufo.UfoActor
import command.WaitTaskCommand
import util.Clock
import geom.Direction
import kotlin.random.Random
import log.DebugLogger
import rs.core.MpLogger
import rs.core.p
import app.script.Script
import spot.Spot.SpotKind.BACKYARD
import spot.Spot.SpotKind.BENCH
import spot.Spot.SpotKind.TREE
import arena.script.ActivityResult
import arena.script.EventBus
import spot.Spot.SpotKind.UNDEF
import arena.script.ScriptTarget
import time.ClockUtils
import app.level.IdleTarget
import app.level.WeatherConditions
import app.actor.ActionWrap
import app.pose.ActorPose
import walk.CatTarget
import walk.Picker
import yo.nativeland.village.interactions.CatSitScene
import app.cat.scene.KnittingActivity as InteractionGrandmaCatKnit
import app.cat.scene.CatPlayScene as InteractionGrandmaCatPlay

class CatWander(startCat: Cat? = null) : CatScript("CatWander"), EventBus.EventListener<EventBus.Event> {
    /**
     * Set by prepareActivity while a grandma activity is running. While it is true, restart and
     * the post-walk callback in tick do nothing, and only endActivity clears it.
     */
    private var busy = false
    /**
     * Cached default target, reused across ticks. It is cleared when a priority target or the
     * unredirected fallback is launched, and by restart, because walkInFromRandomSpot requires it
     * to be null.
     */
    private var walkTarget: ScriptTarget? = null
    private val targetSelector = Picker(this)

    init {
        // This script cannot be interrupted by other scripts.
        isCanBeInterrupted = false
        if (startCat != null) {
            cat = startCat
        }
    }

    override fun onFinish() {
        eventBus.unsubscribe(this)
    }

    override fun onStart() {
        eventBus.subscribe("beware_road", this)
    }

    private fun findTarget(): ScriptTarget? {
        // A sky-field entry named after this actor overrides every spot-based choice.
        val walkTarget = arena.skyField.findByName(actor.name)
        if (walkTarget != null) {
            return CatGoTo.NavigationTarget(catActor(), walkTarget)
        }
        return when (spotKind()) {
            BENCH -> chooseBenchTarget()
            // takeIf yields null when the tree target is unavailable, so tick falls through to the
            // other branches.
            TREE -> TargetCatTree(this).takeIf { it.isAvailable() }
            else -> null
        }
    }

    /**
     * Checks in a fixed order: a filled milk bowl, then the grandma bench, then an empty milk
     * bowl. Returns null when none applies.
     */
    private fun chooseBenchTarget(): CatTarget? {
        val milkState = arena.touchController
        if (eventBus.has("milk_bowl") && milkState.hasFill()) {
            val milkTarget = TargetCatMilkBowl(arena)
            if (milkTarget.isAvailable()) {
                return milkTarget
            }
        }

        // The idle threshold is a fresh random 10 to 99 seconds on each call. For example, if the
        // cat went idle 40 s ago and nextInt returns 25, then 40000 > 25000 and the bench target
        // is returned.
        if (eventBus.has("grandma_bench") && ClockUtils.now() - arena.cat.idleTime > Random.nextInt(10, 100) * 1000L) {
            return TargetCatBench(this)
        }

        // This branch returns the target without checking availability here; tick checks
        // isAvailable before launching it. The wait since walkTime, which CatDrinkMilk sets, is a
        // random 30 to 59 s.
        if (eventBus.has("milk_bowl") && !milkState.hasFill() && ClockUtils.now() - arena.cat.walkTime > Random.nextInt(30, 60) * 1000L) {
            return TargetCatMilkBowl(arena)
        }

        return null
    }

    /**
     * Never returns null. Every branch that misses falls through to IdleTarget.
     */
    private fun chooseDefaultTarget(): ScriptTarget {
        if (catActor().levelId == BACKYARD) {
            val backyardTarget = CatBackyard.BackyardTarget(arena)
            val toBench = backyardTarget.x - catActor().worldX
            // A positive product means the backyard target lies on the side the cat is facing. For
            // example, target x 300 and worldX 100 give +200, so it is taken 20% of the time when
            // the direction's sign is positive.
            if (toBench * Direction.sign(catActor().direction) > 0f && Random.nextFloat() < 0.2f) {
                return backyardTarget
            }
        }

        if (catActor().levelId == TREE) {
            val treeTarget = TargetCatShakeTree(this)
            val hasShakeTree = eventBus.has("tree_shake")
            // The shake-tree target is offered only when no "tree_shake" event is already active
            // and the arena actor can reach it.
            if (!hasShakeTree && Random.nextFloat() < 0.2f && treeTarget.canReach(arenaActor)) {
                return treeTarget
            }
        }

        if (Random.nextFloat() < 0.5f) {
            // chooseTarget is tried on half the calls. If it returns null, IdleTarget is used
            // instead.
            val randomTarget = chooseTarget()
            if (randomTarget != null) {
                return randomTarget
            }
        }

        return IdleTarget()
    }

    override fun tick() {
        // placeCat and maybeRest run only while the arena actor is not spawn-locked. placeCat
        // locks the spawn of ownCat.
        if (!arenaActor.spawnLocked) {
            placeCat()
            maybeRest()
        }

        // Throws IllegalStateException if the cat has no defined level.
        check(catActor().levelId != UNDEF) { "level undefined" }

        val targetToFind = findTarget()
        if (targetToFind != null && targetToFind.isAvailable()) {
            // The cached default target is dropped so that it is chosen fresh after the priority
            // activity.
            walkTarget = null
            launch(ActionWrap(targetToFind).apply { isPriority = true })
            return
        }

        if (seasonId() == "winter" && catActor().levelId != BENCH && CatUnderSnowScript.isPastScreenEdge(catActor()) && Random.nextFloat() < 0.2f) {
            launch(CatUnderSnowScript())
            return
        }

        // Like the other branches, this one returns once its script is launched.
        if (WeatherConditions.isNightTime(gameContext.context) && Random.nextFloat() < 0.01f) {
            launch(CatNightSleep())
            return
        }

        // A tree swing starts only when no timeline event is active.
        if (Random.nextFloat() < 0.2f &&
            catActor().levelId == TREE &&
            arena.timeline.activeEvent() == null
        ) {
            launch(ActionWrap(CatSwingsScript.SwingTreeSpawner(arena)))
            return
        }

        // The chance scales with the UFO's abduction rate. For example, a rate of 0.5 gives 0.01,
        // which is 1% per tick.
        if (Random.nextFloat() < ufo.abductionRate() * 0.02f &&
            arena.isAbductable(catActor()) &&
            !ufo.hasActivity()
        ) {
            // goingActivity is set before the UFO is interrupted.
            ufo.goingActivity = "catUfoAbduction"
            startAbduction()
            return
        }

        val fallbackTarget = walkTarget ?: chooseDefaultTarget().also { walkTarget = it }
        // A null result means no redirect. The fallback is then launched directly and the cache
        // cleared; otherwise walkTarget stays cached.
        val redirected = targetSelector.redirect(fallbackTarget)
        if (redirected == null) {
            walkTarget = null
            launch(ActionWrap(fallbackTarget))
            return
        }

        addScript(ActionWrap(redirected)) {
            // Runs after the redirected walk. It stops on cancel, on a next request, or while a
            // grandma activity holds busy.
            if (it.isCancelled || it.isNextRequested()) return@addScript
            if (busy) return@addScript

            // There is a 10% chance of a fight, and only when the cat has no current activity;
            // otherwise the cat chills.
            if (Random.nextFloat() < 0.1f && !catActor().hasActivity()) {
                startFight()
                return@addScript
            }

            launch(CatChill())
        }
    }

    /**
     * Starts a fight with the second cat.
     */
    fun startFight() {
        // Setting goingActivity first lets startActivity's isActivityMatch check succeed once
        // cat2's interrupt task completes.
        catActor().goingActivity = "cat_fight"
        launchCommand(WaitTaskCommand(cat2.interruptTask()))
        addCallback {
            startActivity("cat_fight", it)
        }
    }

    /**
     * Stages the shared sit scene. cat2 is stopped, this cat may be seated, and the activity is
     * aborted if this cat's activity does not match; this throws under Clock.strictChecks and logs
     * otherwise.
     */
    private fun startActivity(activityId: String, it: Script) {
        cat2.stopCurrentScript()
        val catPlayScene = CatSitScene(catActor(), cat2)
        // Flag 1 selects the mirrored variant, in which this cat stops and sits before the scene.
        val mirror = hasFlag(1)
        if (mirror) {
            catActor().stopWalking()
            catActor().pose = ActorPose.SIT
        }
        cat2.goingActivity = activityId
        if (!catActor().isActivityAssigned(activityId)) {
            val msg = "cat doesn't have " + activityId + ", skipped, " + "cat.activityId=" + catActor()
                .activity + ", cat.goingActivity=" + catActor().goingActivity
            if (Clock.strictChecks) throw IllegalStateException(msg)
            DebugLogger.logError(msg)
            return
        }
        if (MpLogger.rd) {
            check(cat2.activity != cat2.goingActivity) { "cat2 activity state broken" }
        }
        if (!processor.isQueueEmpty) {
            DebugLogger.logError("no commands must be on stack here")
        }
        // StandUp is posted for this cat before cat2 starts its scene script.
        postCommand(catPlayScene.StandUp())

        // cat2 is moved onto the scene's track, faces opposite the scene direction, and loses its
        // tracks before running the scene with the passed activityId.
        cat2.levelId = catPlayScene.track
        cat2.direction = Direction.turn(catPlayScene.getDirection())
        cat2.clearAllTracks()
        cat2.skin = "black"
        cat2.stopWalking()
        // It comes into sight a walk cycle ahead of the first cat, facing it.
        cat2.worldX = catActor().worldX + Direction.sign(catPlayScene.getDirection()) * catActor().getCycleDistance()
        cat2.isVisible = true
        val script = ActionWrap(catPlayScene.ScriptAction())
        script.activityId = activityId
        script.isMirror = mirror
        cat2.runScript(script)
    }

    fun startAbduction() {
        // The cat flees at once, while resetCatPosition waits for the UFO's interrupt task to
        // finish.
        launchCommand(WaitTaskCommand(ufo.interruptTask()))
        addCallback {
            resetCatPosition(it)
        }
        launch(CatAbduction.CatFlee())
    }

    private val cat2: Cat
        get() = arena.cat2

    val ufo: UfoActor
        get() = arena.ufo

    private fun resetCatPosition(it: Script) {
        catActor().resetState()
    }

    fun onBewareRoad(event: EventBus.Event) {
        if (isDebugLogging || arenaActor.loggingEnabled) p("===" + actor.name + ".onEvent(" + event.name + ")")
        when (event.name) {
            "beware_road" -> {}
            else -> {}
        }
    }

    override fun onEvent(e: EventBus.Event) {
        onBewareRoad(e)
    }

    /**
     * Chooses a random spot kind and then overrides it: a filled bowl on stage or an active
     * grandma bench forces BENCH, and otherwise fishing forces TREE with direction 2.
     */
    fun placeCat() {
        if (!ownCat().spawnLocked) {
            lockSpawn()
        }
        ownCat().isVisible = true
        ownCat().direction = Direction.random()
        ownCat().levelId = spotMap().spots().random().kind()
        val milkController = arena.touchController
        if ((milkController.isBowlOnStage() && milkController.hasFill()) || eventBus.has("grandma_bench")) {
            ownCat().levelId = BENCH
        } else if (eventBus.has("fishing")) {
            ownCat().direction = 2
            ownCat().levelId = TREE
        }
        ownCat().clearAllTracks()
    }

    /**
     * Rejects any request while the cat already has an activity. Grandma play is accepted only on
     * the tree; knitting only on the bench or while the cat is hidden. Everything else passes.
     */
    override fun acceptActivity(activityId: String): ActivityResult {
        if (catActor().hasActivity()) return ActivityResult.REJECT
        if (activityId == "cat_play_grandma" && catActor().levelId == TREE) {
            val catPlayScene = arena.grandma.getInteraction() as InteractionGrandmaCatPlay
            catActor().goingActivity = activityId
            prepareActivity()
            addCallback { runPlayScript(catPlayScene, activityId, it) }
            // The processor stays blocked until runPlayScript unblocks it in the callback.
            processor.setBlocked(true)
            return ActivityResult.ACCEPT
        }
        if (activityId == "activity_knit" && (catActor().levelId == BENCH || !catActor().isVisible)) {
            val catLevelId = catActor().levelId
            val isVisible = catActor().isVisible
            p("cat before play knit, cat.levelId=$catLevelId, cat.isVisible=$isVisible")
            // Tracing stays on until runKnitScript switches it off.
            Clock.setTraceEnabled(true)
            val knitScene = arena.grandma.getInteraction() as InteractionGrandmaCatKnit
            catActor().goingActivity = activityId
            prepareActivity()
            addCallback { runKnitScript(knitScene, activityId, it) }
            processor.setBlocked(true)
            // While knitting is pending, the processor stops owning ticks.
            processor.setOwnsTicks(false)
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    /**
     * Hides the cat and lets it walk in again from a random spot.
     */
    override fun restart(): Boolean {
        // Returns true even when the restart is skipped because a grandma activity is running.
        if (busy) {
            return true
        }
        ownCat().isVisible = false
        walkTarget = null
        walkInFromRandomSpot()
        return true
    }

    private fun walkInFromRandomSpot() {
        val kind = spotMap().spots().random().kind()
        var direction = ownCat().direction
        // The cat walks in reversed 10% of the time.
        if (Random.nextFloat() < 0.1f) {
            direction = Direction.turn(ownCat().direction)
        }
        check(walkTarget == null) { "walkTarget is $walkTarget" }
        walkIn(kind, direction) { maybeRest() }
    }

    /**
     * Cancels the current work and marks the script busy. The registered callback resets busy when
     * it runs.
     */
    private fun prepareActivity() {
        cancel()
        busy = true
        addCallback { endActivity(it) }
    }

    private fun endActivity(it: Script) {
        busy = false
    }

    private fun runKnitScript(
        script: InteractionGrandmaCatKnit,
        activityId: String,
        it: Script,
    ) {
        processor.setBlocked(false)
        processor.setOwnsTicks(true)
        // A hidden cat is brought onto the bench, facing direction 2, before knitting.
        if (!catActor().isVisible) {
            catActor().levelId = BENCH
            catActor().direction = 2
            catActor().clearAllTracks()
            catActor().isVisible = true
        }
        Clock.setTraceEnabled(false)
        // Leftover commands are logged by name and then cleared so the knit scene starts on an
        // empty processor.
        if (!processor.isQueueEmpty) {
            val names = ArrayList<String>()
            for (queued in processor.getQueue()) {
                names.add(queued.name2)
            }
            DebugLogger.setParam("commands", names.joinToString(", "))
            DebugLogger.logError("CommandProcessor is not empty")
            processor.clearQueue()
        }
        val wrapper = ActionWrap(script.CatKnitTask())
        wrapper.activityId = activityId
        runSubScript(wrapper)
    }

    private fun runPlayScript(
        play: InteractionGrandmaCatPlay,
        activityId: String,
        it: Script,
    ) {
        processor.setBlocked(false)
        // Grandma play was accepted only on the tree, so any other level here throws.
        check(catActor().levelId == TREE)
        val wrapper = ActionWrap(play.CatTreeTask())
        wrapper.activityId = activityId
        runSubScript(wrapper)
    }

    fun scheduleSettle() {
        addCallback { settleAndLeave(it) }
    }

    private fun settleAndLeave(it: Script) {
        settleAtTarget()
    }

    /**
     * Half the time the cat is relocated to a random spot kind; otherwise it goes through
     * placeCat's event-driven placement.
     */
    private fun settleAtTarget() {
        if (Random.nextFloat() < 0.5f) {
            ownCat().levelId = spotMap().spots().random().kind()
            ownCat().relocate()
        } else {
            placeCat()
            maybeRest()
        }
    }

    fun maybeRest() {
        // Only in the backyard, and 10% of the time, the cat re-faces its current direction.
        if (spotKind() == BACKYARD && Random.nextFloat() < 0.1f) {
            launch(ActionWrap(TaskEvent.FaceDirection(catActor().direction)))
        }
    }
}
