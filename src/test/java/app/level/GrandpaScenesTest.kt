package app.level

import app.actor.ActionWrap
import engine.Engine
import grandpa.Snacks
import rs.core.MpLogger
import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaWanderScript
import grandpa.GrandmaKnittingScript
import grandpa.GrandpaFishingScene
import grandpa.GrandpaMushrooms
import grandpa.GrandpaSledPullScript
import grandpa.GrandpaWanderScene
import grandpa.MowScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village.human.SceneBase
import yo.lib.mp.gl.landscape.core.LandscapeNest
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class GrandpaScenesTest {
    /** Dispatches grandpa/[id], runs his scene to its end and gives the clips it played (repeats folded). */
    private fun VillageArena.playScene(id: String, atEnd: () -> Unit = {}): List<String> {
        grandpa.interrupt()
        return playScene("grandpa/$id", grandpa, atEnd = atEnd)
    }

    /**
     * The village with the pig and the second cat loaded too: others' scripts tick on them (the
     * village test support waits for the humans only).
     */
    private fun village(): VillageArena = openVillage().also { arena ->
        if (!arena.cat2.isLoaded) arena.cat2.createLoadTask().start()
        waitUntil { arena.pig.isLoaded && arena.cat2.isLoaded }
    }

    /**
     * Runs [scene] as his routine does, from where a fishing visit before left him (hidden at the pond),
     * to its end; gives each clip he played with whether he was shown and his depth as it began (repeats
     * folded), and whether he was shown at the end and where.
     */
    private fun VillageArena.playFromThePond(scene: SceneBase): Pair<List<Triple<String, Boolean, Float>>, Triple<Boolean, Float, Float>> {
        grandpa.interrupt()
        grandpa.worldX = 900f
        grandpa.worldZ = 800f
        grandpa.isVisible = false
        grandpa.goThenRun(scene)
        var end = Triple(true, 0f, 0f)
        scene.finishedEvent.once { end = Triple(grandpa.isVisible, grandpa.worldX, grandpa.worldZ) }
        val clips = ArrayList<Triple<String, Boolean, Float>>()
        assertTrue(runUntil(600_000) {
            if (scene.isRunning) grandpa.getFirstTrackName().let { if (it != clips.lastOrNull()?.first) clips.add(Triple(it, grandpa.isVisible, grandpa.worldZ)) }
            !scene.isRunning
        })
        assertTrue(scene.isFinished() && !scene.isCancelled)
        return clips to end
    }

    @Test
    fun summerScenesComeOutOfHisDoorShownAndGoBackInThroughIt() {
        val arena = village()
        val state = arena.grandpa.state
        arena.cat.detach() // (off the stage: it may come to bust him asleep at fishing, which ends his visit there)
        val door = arena.grandpa.nav.getNode(2).position
        val scenes = listOf<Triple<() -> SceneBase, String, String>>(
            Triple(::GrandpaFishingScene, "fishing/summer/home_out", "fishing/summer/home_in"),
            Triple(::GrandpaMushrooms, "mushrooms/home_out", "mushrooms/home_in"),
            Triple(::MowScene, "home_out/default", "home_in/default"),
        )
        for ((scene, homeOut, homeIn) in scenes) {
            // Rested, then tired by scenes down to some 45 s of strength left: spent, he winds up and goes home.
            state.update(10 * 60 * 1000L, active = false)
            state.update(765_000L, active = true)
            val (clips, end) = arena.playFromThePond(scene())
            val out = clips.indexOfFirst { it.second }
            assertEquals("$clips", Triple(homeOut, true, door.y), clips[out])
            // Shown and on the ground (from z 400) from his door on, until he goes in.
            assertTrue("$clips", clips.drop(out).dropLast(1).all { it.second && it.third >= 400f })
            assertEquals("$clips", homeIn, clips.last().first)
            assertEquals(Triple(false, door.x, door.y), end)
        }
        // Fishing left to its time limit (two minutes) walks back from the pond too.
        state.update(10 * 60 * 1000L, active = false)
        val (clips, end) = arena.playFromThePond(GrandpaFishingScene())
        assertTrue("$clips", "fishing/summer/success" in clips.map { it.first } || "fishing/summer/idle" in clips.map { it.first })
        assertEquals("$clips", "fishing/summer/home_in", clips.last().first)
        assertEquals(Triple(false, door.x, door.y), end)
        // The panel's fishing (flag 1) places him at the pond: shown there.
        arena.grandpa.isVisible = false
        assertTrue(arena.dispatchAction("grandpa/fish"))
        arena.tick(50)
        assertTrue(arena.grandpa.isVisible && arena.grandpa.getWorldPositionXZ() == arena.grandpa.nav.getNode(18).position)
    }

    @Test
    fun inTheDeveloperBuildMushroomsOutOfBoundsStopTheLandscape() {
        val arena = village()
        MpLogger.rd = true
        try {
            assertTrue(arena.dispatchAction("grandpa/mushroom"))
            assertTrue(arena.runUntil(60_000) { arena.grandpa.getFirstTrackName() == "mushrooms/walk" })
            // Gone way too far (put there whenever he stands), his next look round stops the landscape.
            assertTrue(arena.runUntil(120_000) { if (!arena.grandpa.isMoving) arena.grandpa.worldX = 900f; !(arena.container as LandscapeNest).isPlay() })
        } finally {
            MpLogger.rd = false
        }
    }

    @Test
    fun choresPlayTheirClipsInOrderAndEnd() {
        val arena = village()
        arena.grandma.interrupt() // (off her bench: his painting would paint her)
        val chores = mapOf(
            "axe" to listOf("axe/swing", "axe/chop", "axe/swing", "axe/chop"),
            "duck" to listOf("duck/feed", "duck/idle"),
            "yoga" to listOf("workout/exercise_2"),
            "tamburin" to listOf("tambourine/play"),
            "spade" to listOf("spade/dig", "spade/lean"),
            "bucket" to listOf("bucket/pick_up", "bucket/carry", "bucket/pour"),
            // Outside winter the painting is variant 0.
            "artist" to listOf("paint/start", "paint/paint_0", "paint/finish"),
        )
        for ((id, clips) in chores) assertEquals(id, clips, arena.playScene(id))
        assertTrue(arena.playScene("workout").single().startsWith("workout/exercise_"))
    }

    @Test
    fun outingScenesPlayAndEnd() {
        val arena = village()
        // (booked, the tree is not taken by grandma's visits while he walks there)
        arena.grandma.interrupt()
        arena.tree().tryBook("grandpa")
        assertTrue(arena.playScene("tree").any { it.startsWith("tree/") })
        assertEquals(listOf("snowman/part_1", "snowman/part_2", "snowman/part_3"), arena.playScene("snowman").filter { it.startsWith("snowman/") })
        assertTrue(arena.playScene("kite").isNotEmpty())
        val sunbathe = arena.playScene("sunbathe")
        assertEquals("sunbathe/start", sunbathe.first())
        assertTrue("sunbathe/end" in sunbathe)
        // Fishing goes home after two minutes; the mermaid's greetings open her visit, in order.
        var homeOut = ""
        assertTrue(arena.playScene("fish") { homeOut = arena.grandpa.homeAnimations.homeOut }.any { it.startsWith("fishing/summer/") })
        assertEquals("home_out/default", homeOut)
        val greetings = listOf("appear", "greeting", "start", "talk", "fright").map { "fishing/summer/mermaid/$it" }
        assertEquals(greetings, arena.playScene("mermaid").take(5))
        assertFalse(arena.grandpa.getMermaid().isAttached())
    }

    @Test
    fun hisWalkToTheTreeEndsThereWhenSomeoneElseHasTakenItMeanwhile() {
        val arena = village()
        arena.tree().setOwner(arena.grandma)
        assertTrue(arena.playScene("tree").none { it.startsWith("tree/") })
        assertTrue(arena.tree().owner() === arena.grandma)
    }

    @Test
    fun scenesWithThePigPlayAndEnd() {
        val arena = village()
        val skating = arena.playScene("figure_skate")
        assertEquals("skates/start", skating.first())
        assertTrue("skates/end" in skating)
        arena.playScene("pig_chase")
    }

    @Test
    fun skinIdDressesHimInTheNextSkin() {
        val arena = village()
        val before = arena.grandpa.skin
        assertTrue(arena.dispatchAction("grandpa/human_skin"))
        assertNotEquals(before, arena.grandpa.skin)
    }

    @Test
    fun routineRestartedByItsIdWandersWhileTiredThenPicksAnAvailableSceneByItself() {
        val arena = village()
        val grandpa = arena.grandpa
        grandpa.state.update(15 * 60 * 1000L, active = true) // worn out by a quarter of an hour of scenes
        assertTrue(arena.dispatchAction("grandpa/grandpa"))
        val first = grandpa.getCurrentScript()
        assertTrue(first is GrandpaWanderScene)
        // After some 90 s the wander walks him back to his door as it ends.
        var end = Pair(0f, 0f)
        first!!.finishedEvent.once { end = grandpa.worldX to grandpa.worldZ }
        // He gets his energy back while wandering; wander after wander, until the routine picks a scene.
        var picked: SceneBase? = null
        assertTrue(arena.runUntil(3_000_000) {
            grandpa.getCurrentScript().let { if (it is SceneBase && it !is GrandpaWanderScene) picked = it }
            picked != null
        })
        assertTrue(first.isFinished() && !first.isCancelled)
        assertEquals(grandpa.nav.getNode(2).position.let { it.x to it.y }, end)
        assertTrue(picked!!.isRunning && picked!!.isAvailable())
    }

    @Test
    fun scenesPlayedPassAfterPassEndOnceHeIsSpent() {
        val arena = village()
        val state = arena.grandpa.state
        // Skiing ends by itself: from the fourth pass on, each pass may be his last.
        assertTrue(arena.playScene("ski").all { it.startsWith("ski/") })
        assertTrue(state.isAvailable())
        val turns = listOf("0_to_from_45", "from_90_to_from_45", "from_45_to_0", "0_to_45", "90_to_45", "45_to_0").map { "walk/$it" }
        val scenes = mapOf<String, (List<String>) -> Boolean>(
            "scythe" to { it.indexOf("mow/mow") < it.indexOf("mow/mow_finish2") && it.indexOf("mow/mow_start2") < it.indexOf("mow/mow") },
            "bike" to { it.isNotEmpty() && it.all { clip -> clip.startsWith("bike/") } },
            "mushroom" to { it.any { clip -> clip.startsWith("mushrooms/") } },
            "turns" to { it.filter { clip -> clip in turns }.take(turns.size) == turns },
        )
        for ((id, played) in scenes) {
            // Rested, then tired by scenes down to some 45 s of strength left.
            state.update(10 * 60 * 1000L, active = false)
            state.update(765_000L, active = true)
            val clips = arena.playScene(id)
            assertTrue("$id $clips", played(clips))
            // spent (his routine's wander may have rested him a tick since)
            assertTrue(id, state.energy < 0.1f + 0.001f)
        }
    }

    @Test
    fun sledAndBikePickedWhileHeSkisInViewShowHim() {
        val arena = village()
        val grandpa = arena.grandpa
        for ((id, clip) in listOf("sled" to "sled/", "grandpa/bike" to "bike/")) {
            grandpa.interrupt()
            assertTrue(arena.dispatchAction("grandpa/ski"))
            assertTrue(id, arena.runUntil(60_000) { grandpa.isVisible && grandpa.viewRange().contains(grandpa.worldX) })
            assertTrue(arena.dispatchAction(id))
            assertTrue(id, arena.runUntil(5_000) { grandpa.isVisible && grandpa.getFirstTrackName().startsWith(clip) })
        }
    }

    @Test
    fun theSledTakesGrandmaFromHerKnittingAndIsCancelled() {
        val arena = village()
        val grandma = arena.grandma
        grandma.runScript(ActionWrap(GrandmaKnittingScript.KnittingScriptFactory()).also { it.activityId = "activity_knit" })
        arena.runUntil(2_000) { false }
        arena.grandpa.runScript(GrandpaSledPullScript(grandma))
        arena.runUntil(10_000) { false }
        arena.grandpa.interrupt() // her sled script requires her activity given up
        assertEquals(null, grandma.activity)
    }

    @Test
    fun pullUpsSwimAndTestLevelPlayAndEnd() {
        val arena = village()
        // Pull-ups on the apple tree: he hangs on it meanwhile, then lets go of it and of the tree.
        val pullUps = listOf("start_fail", "start", "default", "fail", "end").map { "pull_up/$it" }
        assertEquals(pullUps, arena.playScene("pullups"))
        val appleTree = arena.villageLandscape.appleTree()
        assertTrue(appleTree.owner() == null && !appleTree.treeActor().hasAttachedActor(arena.grandpa))
        // The swim: out to the water, 2 to 4 rounds of two dives, out of the water and home.
        val swim = arena.playScene("grandpa_swim")
        val strokes = swim.filter { it.startsWith("swimming/") }
        assertTrue(swim.toString(), strokes.first() in listOf("jump_water", "jump_after_run", "testing_water", "testing_water2").map { "swimming/$it" })
        assertTrue(swim.toString(), strokes.count { it == "swimming/dive" } in listOf(4, 6, 8))
        assertEquals("swimming/get_out_of_water", strokes.last())
        assertEquals("home_in/default", swim.last())
        // The test level puts up hidden firewood, centres him on the level's middle line, walks him
        // off and back, and ends.
        // (where the level leaves him as it ends: then his routine takes him on)
        var end = Pair(Float.NaN, Float.NaN)
        arena.playScene("test_grandpa") { end = arena.grandpa.worldX to arena.grandpa.worldZ }
        assertTrue(arena.container.getChildren().any { it.name == "firewood" && !it.isVisible })
        assertEquals(0f, end.first, 0.01f)
        assertEquals(arena.contextHolder.levelConfig.centerZ(), end.second, 0.01f)
    }

    @Test
    fun walksPlayTheirGaitsClipAndASpentSwimStillGoesHome() {
        val arena = village()
        val state = arena.grandpa.state
        // He runs to the water and jumps in from the run, or walks there and tests the water first.
        val swim = arena.playScene("grandpa_swim")
        val firstStroke = swim.indexOfFirst { it.startsWith("swimming/") }
        val approach = if (swim[firstStroke] == "swimming/jump_after_run") "run/default" else "walk/default"
        assertEquals(swim.toString(), approach, swim[firstStroke - 1])
        // He walks home from the shore.
        assertTrue(swim.toString(), "walk/default" in swim.subList(swim.indexOf("swimming/get_out_of_water"), swim.size))
        // Spent (a second of strength left) on his way to the water, he swims no round but still
        // comes out and goes home.
        state.update(10 * 60 * 1000L, active = false)
        state.update(809_000L, active = true)
        val spent = arena.playScene("grandpa_swim")
        val strokes = spent.filter { it.startsWith("swimming/") }
        assertTrue(spent.toString(), "swimming/dive" !in strokes)
        assertEquals(spent.toString(), "swimming/get_out_of_water", strokes.last())
        assertEquals("home_in/default", spent.last())
        assertTrue(!state.isAvailable())
    }

    @Test
    fun cupIsTheCoffeeBreakOnTheBenchForEitherGrandparent() {
        val arena = village()
        val snacks = Snacks.animations.map { it.first }
        val home = listOf("coffee/stand", "coffee/walk_to_home")
        // Grandpa's (flags 3) starts on the bench: snack clips for 60-120 s, then he walks home (some seconds).
        var t = Engine.time()
        val his = arena.playScene("cup") { t = Engine.time() - t }.filter { it.startsWith("coffee/") }
        assertTrue("$his $t", t in 60_000L..130_000L && his.first() in snacks && his.drop(1).dropLast(3).all { it in snacks })
        assertEquals(home + "coffee/home_in", his.takeLast(3))
        // In the developer build grandma's (no flags) comes out of the house, walks to the bench and sits first.
        MpLogger.rd = true
        try {
            val hers = arena.playScene("grandma/cup", arena.grandma).filter { it.startsWith("coffee/") || it.startsWith("home_") }
            assertEquals("$hers", listOf("home_out/default", "coffee/walk_to_bench", "coffee/sit"), hers.take(3))
            assertTrue("$hers", hers.drop(3).dropLast(3).all { it in snacks } && hers.takeLast(3) == home + "home_in/default")
        } finally {
            MpLogger.rd = false
        }
    }

    @Test
    fun onHisBenchHeSitsWithHisVariantAndGrandmaOnHersPairsHimInTheBenchScene() {
        val arena = village()
        val grandma = arena.grandma
        grandma.interrupt()
        arena.dog.detach() // (off the stage: its routine may come to his bench to be petted)
        val variants = listOf("bench" to "bench/bench_idle", "guitar" to "bench/guitar", "balalayka" to "bench/balalayka", "book" to "bench/book")
        for ((id, idle) in variants) assertEquals(id, listOf("bench/bench_sit", idle), arena.playScene(id).dropWhile { it != "bench/bench_sit" }.take(2))
        // She sits down on her bench, he on his: he answers her, she wakes him (the sleep or the wake scene).
        grandma.goThenRun(GrandmaBenchScript())
        assertTrue(arena.runUntil { grandma.getFirstTrackName() == "bench/start" })
        arena.grandpa.worldX = -200f // (by his seat)
        arena.grandpa.worldZ = 860f
        val hers = arena.playScene("grandpa/bench", grandma, arena.grandpa)
        assertTrue("$hers", hers.any { it in GrandmaBenchScript.animations })
        // Both go on with their routines.
        assertTrue(arena.runUntil(1_000) { grandma.getCurrentScript() is GrandmaWanderScript && arena.grandpa.getCurrentScript() is SceneBase })
    }
}
