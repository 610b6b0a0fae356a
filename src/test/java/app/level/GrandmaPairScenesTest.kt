package app.level

import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaWanderScript
import app.cat.scene.CouplePhotoActivity
import app.grandma.WateringSteps
import arena.script.ArenaActor
import command.DelayAction
import grandpa.Grandpa
import grandpa.GrandpaSledPullScript
import grandpa.SequenceLevel
import grandpa.SledRideLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.spine.SpineTrackEntry

@RunWith(RobolectricTestRunner::class)
class GrandmaPairScenesTest {
    @Test
    fun grandmasScenesPlayToTheirEndAndSheGoesBackToHerRoutine() {
        val arena = openVillage()
        val scenes = mapOf(
            "grandma_yoga" to listOf("yoga/pose_1", "yoga/pose_2", "yoga/pose_3"),
            "grandma_swim" to null,
            "grandma/ski" to null,
            "grandma/figure_skate" to null,
        )
        for ((id, clips) in scenes) {
            val played = arena.playScene(id, arena.grandma)
            // (her stand clip may still show on the first tick)
            if (clips != null) assertEquals(id, clips, played.dropWhile { it != clips[0] })
            assertTrue(id, arena.grandma.getCurrentScript() is GrandmaWanderScript)
        }
    }

    @Test
    fun sheWatersTheBedWithTheCanAndMilksTheCow() {
        val arena = openVillage()
        val g = arena.grandma
        val can = { g.spineObject.skeleton.getAttachment(WateringSteps.CAN_SLOT) }
        // The can in hand, she waters along the bed by the house and turns round at its ends.
        assertTrue(arena.dispatchAction("watering_can"))
        arena.tick(50)
        val watering = g.getCurrentScript()!!
        val bed = minOf(g.worldX, 400f)..maxOf(g.worldX, 740f)
        val clips = HashSet<String>()
        var held = false
        var byTheBed = true
        assertTrue(arena.runUntil {
            clips.add(g.getFirstTrackName())
            held = held || can() == WateringSteps.CAN_SLOT
            byTheBed = byTheBed && g.worldX in bed
            !watering.isRunning
        })
        assertTrue(watering.isFinished() && !watering.isCancelled)
        assertTrue("$clips", held && byTheBed && WateringSteps.WALK_CLIP in clips && WateringSteps.TURN_CLIP in clips)
        assertTrue(can().isNullOrEmpty())
        // She sits down by the cow, milks it and gets up.
        val milking = arena.playScene("milk", g).filter { it.startsWith("milking/") }
        assertEquals(listOf("milking/sit_down", "milking/milk", "milking/get_up"), milking)
        assertTrue(g.getCurrentScript() is GrandmaWanderScript)
    }

    @Test
    fun pairScenesPlayToTheirEnd() {
        val arena = openVillage()
        val a = arena
        for (id in listOf("mona", "snowball", "snow_angels", "photo", "patty_cake", "grandma/swings", "pair_figure_skate")) {
            a.playScene(id, a.grandma, a.grandpa)
        }
        a.playScene("grandma_cat_play", a.grandma, a.cat)
    }

    @Test
    fun grandmaTestScriptCompletesAtOnceAndHerSkinSwitches() {
        val arena = openVillage()
        val routine = arena.grandma.getCurrentScript()
        assertTrue(arena.dispatchAction("test_grandma"))
        // It completes as it starts, which leaves her idle: she is back on a new routine.
        assertTrue(arena.grandma.getCurrentScript() is GrandmaWanderScript)
        assertNotSame(routine, arena.grandma.getCurrentScript())

        val skin = arena.grandma.skin
        assertTrue(arena.dispatchAction("grandma/human_skin"))
        assertTrue(arena.grandma.skin != skin)
    }

    @Test
    fun grandmasRoutinePicksWhatSheDoesByHerself() {
        val arena = openVillage()
        assertTrue(arena.dispatchAction("grandma"))
        val routine = arena.grandma.getCurrentScript() as GrandmaWanderScript
        // Her routine keeps her spawned (her bench script expects it), which doesn't block her choices.
        assertTrue(arena.grandma.spawnLocked)
        assertTrue(arena.runUntil { routine.subScript != null })
    }

    @Test
    fun grandmaKnitsWithTheCatsClewAndEndsOnTheBench() {
        val arena = openVillage()
        // (she stands up after the bench's end: her idle pose follows)
        val clips = arena.playScene("clew", arena.grandma).filterNot { it.startsWith("idle/") }
        assertTrue("$clips", clips.any { it.startsWith("cat/knitting/") })
        assertEquals(listOf("bench/end"), clips.takeLast(1))
        assertTrue("$clips", clips[clips.size - 2] in listOf("bench/knitting/end", "bench/knitting/fatality"))
    }

    @Test
    fun theSledScenesGoOnPassAfterPassUntilGrandpaIsSpent() {
        val arena = openVillage()
        val state = arena.grandpa.state
        val onSled = { a: ArenaActor ->
            a.getCurrentScript().let { it is SledRideLevel.SledRideScript || it?.formatStack(">")?.contains("SitPulledSled") == true }
        }
        // Between the two his routine takes him on: the pulled sled starts from where the ride left him (rested).
        var left: (() -> Unit)? = null
        for (id in listOf("sled_ride", "sled")) {
            left?.let { arena.grandpa.interrupt(); it() }
            state.update(10 * 60 * 1000L, active = false)
            assertTrue(arena.dispatchAction(id))
            arena.tick(50)
            val scene = checkNotNull(arena.grandpa.getCurrentScript())
            // grandma, or (on the pulled sled, at random) the pig
            val partner = if (onSled(arena.grandma)) arena.grandma else arena.pig
            // Pass after pass he (and his partner on the pulled sled) crosses the view from its edge behind him.
            val g = arena.grandpa
            val inView = { a: ArenaActor -> a.worldX > a.edgeX(1) && a.worldX < a.edgeX(2) }
            var entry = Float.NaN
            val crossed = ArrayList<Float>()
            var partnerSeen = false
            arena.runUntil(30_000) {
                if (inView(g)) {
                    if (entry.isNaN()) entry = g.worldX
                } else if (!entry.isNaN()) {
                    if (g.isOutOfBounds()) crossed.add((g.worldX - entry) * g.directionSign)
                    entry = Float.NaN
                }
                partnerSeen = partnerSeen || inView(g) && inView(partner)
                false
            }
            assertTrue("$id: $crossed", crossed.size >= 2 && crossed.all { it > 500f } && (partnerSeen || id == "sled_ride"))
            assertTrue(id, scene.isRunning && onSled(partner))
            // Rested, then tired down to some 45 s of strength left: once spent he winds the scene up.
            state.update(10 * 60 * 1000L, active = false)
            state.update(765_000L, active = true)
            scene.finishedEvent.once { g.worldPosition.let { p -> val v = g.isVisible; left = { g.worldPosition = p; g.isVisible = v } } }
            assertTrue(id, arena.runUntil { !scene.isRunning })
            assertTrue(id, scene.isFinished() && !scene.isCancelled)
            assertTrue(id, arena.runUntil(10_000) { !onSled(partner) })
        }
    }

    @Test
    fun grandpaPullsHisPartnerOnTheSledUntilThePartnerIsTakenOver() {
        val arena = openVillage()
        assertTrue(arena.dispatchAction("sled"))
        arena.tick(50)
        val pull = arena.grandpa.getCurrentScript() as GrandpaSledPullScript
        val partner = if (arena.grandma.getCurrentScript()?.formatStack(">")?.contains("SitPulledSled") == true) arena.grandma else arena.pig
        assertEquals(arena.grandpa.worldZ + 2f, partner.worldZ)
        assertTrue(arena.dispatchAction(if (partner === arena.grandma) "grandma" else "test_pig"))
        assertTrue(arena.runUntil(10_000) { !pull.isRunning })
        assertTrue(pull.isFinished() && !pull.isCancelled)
    }

    @Test
    fun grandmasSkiSessionKeepsItsClipWhenSheIsSetMoving() {
        val arena = openVillage()
        val grandma = arena.grandma
        assertTrue(arena.dispatchAction("grandma/ski"))
        assertTrue(arena.runUntil(20_000) { grandma.getCurrentScript()?.formatStack(">")?.contains("grandma_ski_session") == true && grandma.getFirstTrackName().startsWith("ski/") })
        // The session lets no walk clip replace her ski stroke: it plays on, the walk clip after it.
        val stroke = grandma.spineObject.getState().getCurrent(0)
        grandma.playMoveAnimation()
        assertTrue(stroke!!.animationName, grandma.spineObject.getState().getCurrent(0) === stroke)
    }

    @Test
    fun leftAloneGrandmasWanderIsASequencePickingHerNextScriptAfterItsDelay() {
        val arena = openVillage()
        val routine = arena.grandma.getCurrentScript() as SequenceLevel
        arena.tick(50)
        // (the sequence's delay comes first: a walk or a rest only after it)
        assertTrue(routine.processor.getCurrent() is DelayAction && routine.processor.isQueueEmpty)
        assertTrue(arena.runUntil { routine.subScript != null })
        assertTrue(routine.isRunning)
    }

    @Test
    fun snowAngelsShowTheAngelsPropBetweenThemWhileTheyPlay() {
        val arena = openVillage()
        val (g, m) = arena.grandpa to arena.grandma
        assertTrue(arena.dispatchAction("snow_angels"))
        val angels = g.partnerActor()
        var shown = false
        assertTrue(arena.runUntil {
            shown = shown || angels.isVisible && angels.worldX in g.worldX..m.worldX && listOf(g, m).all { it.getFirstTrackName().startsWith("snow_angels/") }
            !angels.isAttached()
        })
        assertTrue(shown && angels.isLoaded)
    }

    @Test
    fun aWalkingGrandparentGetsTheWalksHandTrackAndStepEvents() {
        val arena = openVillage()
        val g = arena.grandma
        g.spineObject.stateData.addEvent("walk/default", 3, "step")
        var steps = 0
        g.onStep.add { steps++ }
        var hand = ""
        // (her routine may keep her on her bench, watering or knitting for minutes before she walks)
        assertTrue(arena.runUntil(1_200_000) { if (g.getFirstTrackName() == "walk/default") hand = g.getTrackName(1); steps > 0 })
        assertEquals("tracks/hand/default/default", hand)
    }

    @Test
    fun theMonaLisaPlaysFromThePanelAndWhenGrandpaPaintsWhileSheSitsOnHerBench() {
        val arena = openVillage()
        val g = arena.grandma
        for (id in listOf("mona", "artist")) {
            if (id == "artist") {
                g.interrupt()
                g.goThenRun(GrandmaBenchScript())
                assertTrue(arena.runUntil { g.getFirstTrackName() == "bench/start" })
            }
            assertTrue(arena.dispatchAction(id))
            arena.tick(50)
            val actors = listOf(arena.grandpa, g)
            val scripts = actors.map { it.getCurrentScript()!! }
            // each clip as it starts (her two reactions are one clip played twice)
            val clips = actors.map { ArrayList<SpineTrackEntry>() }
            assertTrue(id, arena.runUntil {
                actors.forEachIndexed { i, a -> a.spineObject.state.getCurrent(0)?.let { if (clips[i].lastOrNull() !== it) clips[i].add(it) } }
                scripts.none { it.isRunning }
            })
            assertTrue(id, scripts.all { it.isFinished() && !it.isCancelled })
            val (his, hers) = clips.map { c -> c.map { it.getAnimationName() } }
            assertTrue("$his", his.indexOf("artist/monalisa/start") in 0 until his.indexOf("artist/monalisa/finish"))
            assertEquals(id, 2, hers.count { it == "monalisa/reaction" })
        }
    }

    /**
     * Dispatches [id] and plays until the scripts it gave [actors] have ended and each actor runs a script of its
     * routine again (at most 300 s); returns each actor's clips (repeats folded) and the names of the scripts it ran.
     */
    private fun VillageArena.playPair(id: String, vararg actors: ArenaActor, start: () -> Boolean = { dispatchAction(id) }): List<Pair<List<String>, Set<String>>> {
        assertTrue(id, start())
        tick(50)
        val scene = actors.map { it.getCurrentScript() }
        val seen = actors.map { ArrayList<String>() to HashSet<String>() }
        assertTrue(id, runUntil {
            actors.forEachIndexed { i, a ->
                a.getFirstTrackName().let { if (it.isNotEmpty() && seen[i].first.lastOrNull() != it) seen[i].first.add(it) }
                a.getCurrentScript()?.formatStack(">")?.let { seen[i].second.addAll(it.split(">")) }
            }
            actors.indices.all { scene[it]?.isRunning != true && actors[it].getCurrentScript().let { s -> s != null && s !== scene[it] && s.isRunning } }
        })
        return seen
    }

    @Test
    fun thePhotoRunsItsPhotoTasks() {
        val a = openVillage()
        // Its place and pose are picked for each run.
        val poses = (1..16).map { a.dispatchAction("photo"); (a.grandpa.getInteraction() as CouplePhotoActivity).poseVariant }
        assertEquals(setOf(1, 2), poses.toSet())
        a.grandpa.interrupt(); a.grandma.interrupt()
        val (pa, ma) = a.playPair("photo", a.grandpa, a.grandma)
        assertTrue(pa.second.containsAll(listOf("grandpa-photo", "visit")) && "grandma-photo" in ma.second)
        // He waits scratching his head while she walks in; the end plays once.
        assertTrue("$pa", pa.first.indexOf("mini_scene/scratch_head") in 0 until pa.first.indexOf("photo/start"))
        assertTrue("$ma", "walk/default" in ma.first.takeWhile { !it.startsWith("photo/") })
        assertEquals(1, pa.first.count { it == "photo/end" })
    }

    @Test
    fun pattyCakeEndsWithGrandpasCueClipOrGrandmasHappyDance() {
        val a = openVillage()
        val (pa, ma) = a.playPair("patty_cake", a.grandpa, a.grandma)
        assertTrue("grandpa-patty-cake" in pa.second && "grandma-patty-cake" in ma.second)
        val cue = pa.first.dropWhile { !it.startsWith("patty_cake/consolation") }.drop(1).firstOrNull()
        assertTrue("$pa $ma", cue in Grandpa.cueAnimations() != "dance/happy/end" in ma.first)
    }

    @Test
    fun theSwingsRunTheirBehaviorsAndLetGrandmaOff() {
        val a = openVillage()
        // From the panel, and as a routine queues it (no flags)
        for (start in listOf({ a.dispatchAction("grandpa/swings") }, { a.settings.queueGrandpaSwing(); true })) {
            val (pa, ma) = a.playPair("swings", a.grandpa, a.grandma, start = start)
            assertTrue("grandpa_swings" in pa.second && "go" in ma.second)
            assertEquals(1, pa.first.count { it.startsWith("swings/finish") })
            assertTrue(a.grandpa.getInteraction()!!.isFinished && !a.grandma.isAttachedToActor())
        }
    }

    @Test
    fun pairSkatingBeginsWithGrandpaPuttingHisSkatesOn() {
        val a = openVillage()
        // As a routine queues it (no flags); from the panel (flag 1) at once, without the skates.
        for ((skates, start) in listOf(true to { a.settings.queueGrandpaSkate(); true }, false to { a.dispatchAction("pair_figure_skate") })) {
            val (pa, ma) = a.playPair("skate", a.grandpa, a.grandma, start = start)
            assertTrue("grandpa-pair-ice-skating" in pa.second && "grandma-pair-ice-skating" in ma.second)
            assertEquals(skates, "skates_pair/put_skates" in pa.first)
            assertEquals(1, pa.first.count { it == "skates_pair/end" })
        }
    }

    @Test
    fun grandmaWalksInToPlayWithTheCat() {
        val a = openVillage()
        val (ma, _) = a.playPair("grandma_cat_play", a.grandma, a.cat)
        assertTrue("goCatPlay" in ma.second)
        assertEquals(1, ma.first.count { it == "cat/bow/end" || it == "cat/bow/catch" })
    }

    @Test
    fun caughtAtTheEndOfTheirPlayTheCatRunsOffAndDropsTheKnife() {
        val a = openVillage()
        // A play ends with the catch at random (after its third round), so it is played until one does.
        repeat(40) {
            val (_, ca) = a.playPair("grandma_cat_play", a.grandma, a.cat)
            val caught = ca.first.indexOf("grandma/bow/catch")
            if (caught < 0) return@repeat
            assertEquals("$ca", "run/default", ca.first.getOrNull(caught + 1))
            assertEquals("", a.cat.spineObject.skeleton.getAttachment("mouth_slot"))
            return
        }
        fail("no play ended with the catch")
    }

    @Test
    fun grandpaWalksToTheDogsFoodAndJoinsItsSugar() {
        val a = openVillage()
        val (pa, da) = a.playPair("sugar", a.grandpa, a.dog)
        assertTrue("go" in pa.second && "sugar" in da.second)
        // He walks to his place, joins the dog's game and it ends with his petting.
        assertTrue("$pa", pa.first.indexOf("walk/default") in 0 until pa.first.indexOf("dog/sugar/start"))
        assertTrue("$pa", "dog/stick_play/pet_1" in pa.first)
    }
}
