package app.level

import grandpa.GrandpaFishingScene
import app.dog.scene.DogScript
import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaWanderScript
import app.pose.ActorPose
import cat.script.CatSwingsScript
import cat.script.CatWander
import level.LevelModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.Deferred
import scripts.kennel.KennelLifeScript

@RunWith(RobolectricTestRunner::class)
class CatDogScenesTest {
    /** The clips include these, in this order (a name ending in "_" or "/" stands for any that start with it). */
    private fun assertPlays(clips: List<String>, vararg expected: String) {
        var i = 0
        for (c in clips) if (i < expected.size && (c == expected[i] || expected[i].last() in "_/" && c.startsWith(expected[i]))) i++
        assertEquals("$clips", expected.size, i)
    }

    @Test
    fun dogScenesPlayTheirClipsAndEnd() {
        val arena = openVillage()
        val dog = arena.dog
        assertPlays(arena.playScene("bone", dog), "dig/start", "dig/dig", "dig/found_")
        assertPlays(arena.playScene("dog_under_snow", dog), "scene/snow/start_", "scene/snow/end_")
        assertPlays(arena.playScene("test_dog", dog), "idle")
    }

    @Test
    fun theDogRunsItsRoutineFromLaunch() {
        val arena = openVillage()
        arena.landscape.context.getModel().getSun().position.elevation = 30.0 // by day: no kennel nap
        val clips = HashSet<String>()
        val places = HashSet<Int>()
        arena.runUntil(120_000) { clips.add(arena.dog.getFirstTrackName()); places.add(arena.dog.worldX.toInt()); false }
        assertTrue(arena.dog.getCurrentScript() is DogScript)
        assertTrue("$clips", clips.size > 2 && places.size > 2)
    }

    @Test
    fun leftAloneTheDogAndGrandmaKeepToTheVillagesGround() {
        val arena = openVillage()
        val floor = arena.contextHolder.getFloor().getZ()
        val levels = LevelModel.levels()
        val places = HashSet<Int>()
        assertFalse(arena.runUntil(1_200_000) {
            val dog = arena.dog
            if (dog.isVisible) places.add(dog.worldX.toInt())
            dog.isVisible && (dog.worldZ < floor || dog.worldX < levels.minOf { it.minX } || dog.worldX > levels.maxOf { it.maxX }) ||
                arena.grandma.isVisible && arena.grandma.worldZ < floor
        })
        assertTrue("$places", places.size > 10)
    }

    @Test
    fun tappedMoreOftenThanItBearsTheDogLeavesTheKennel() {
        val arena = openVillage()
        // By day, so that the kennel's dog does not sleep the night through.
        arena.landscape.context.getModel().getSun().position.elevation = 30.0
        val dog = arena.dog
        // Tapped more often than it bears (1 to 4 times), the dog leaves the kennel. Tapped as it
        // arrives, before it may take a nap (timed by the wall clock, which a test outruns).
        assertTrue(arena.dispatchAction("kennel"))
        val kennel = dog.getCurrentScript() as KennelLifeScript
        repeat(5) { kennel.onEvent(Deferred("tap")) }
        val clips = ArrayList<String>()
        assertTrue(arena.runUntil(60_000) { clips.add(dog.getFirstTrackName()); !kennel.isRunning })
        assertTrue(kennel.isFinished() && !kennel.isCancelled)
        assertTrue("$clips", clips.any { it.startsWith("kennel/out_") })
    }

    @Test
    fun catAndDogGoBackToTheirRoutinesWhenIdle() {
        val arena = openVillage()
        arena.playScene("test_dog", arena.dog)
        arena.playScene("cat_roof", arena.cat)
        arena.tick(50)
        assertTrue(arena.dog.getCurrentScript() is DogScript)
        assertTrue(arena.cat.getCurrentScript() is CatWander)
    }

    @Test
    fun catScenesPlayTheirClipsAndEnd() {
        val arena = openVillage()
        val cat = arena.cat
        assertPlays(arena.playScene("cat_boots", cat), "boots/stop", "boots/look")
        assertPlays(arena.playScene("cat_roof", cat), "roof/climb", "roof/sit", "roof/jump_down")
        assertPlays(arena.playScene("cat/butterfly", cat), "butterfly/hunt", "butterfly/jump")
        // 1 in 100 the cat is put straight on the swing, without a start clip; she gets off by a jump or climbs down.
        val swing = arena.playScene("cat/swings", cat)
        assertPlays(swing, "scene/swing/")
        assertTrue("$swing", swing.last().endsWith("_end_shakes") || swing.last() == "scene/swing/sit/end_down")
        // Coming to the swing from the front (as her routine may send her), she gets on and off too.
        cat.interrupt()
        arena.cat2.interrupt() // the swing takes one cat at a time
        cat.direction = 2
        val front = CatSwingsScript()
        cat.runScript(front)
        assertTrue(front.formatStack(">"), arena.runUntil { !front.isRunning })
        assertTrue(front.isFinished() && !front.isCancelled)
        assertPlays(arena.playScene("cat_under_snow", cat), "scene/snow/start_", "scene/snow/end_")
        // In the fight the second cat takes its part: it sits facing the first one, then stands.
        assertPlays(arena.playScene("cat_fight", arena.cat2), "pose_change/stand_to_sit", "pose_change/sit_to_stand")
    }

    @Test
    fun theSecondCatIsSeenOnlyInTheCatsScene() {
        val arena = openVillage()
        assertFalse(arena.cat2.isVisible)
        assertTrue(arena.dispatchAction("cat_fight"))
        arena.tick(50)
        val part = checkNotNull(arena.cat2.getCurrentScript())
        // It comes in on the first cat's level, ahead of it, and leaves when its part ends.
        assertTrue("${arena.cat2.worldX},${arena.cat2.worldZ}", arena.cat2.isVisible && arena.cat2.worldZ == arena.cat.worldZ && arena.cat2.worldX > arena.cat.worldX)
        assertTrue(arena.runUntil { !part.isRunning })
        assertFalse(arena.cat2.isVisible)
    }

    @Test
    fun grandpaAndTheDogPlayTheirFeedingScenesTogetherToTheEnd() {
        val arena = openVillage()
        val cases = listOf(
            Triple("sausage", arrayOf("dog/eat/sosiska"), arrayOf("grandpa/eat/big_sausage_start", "grandpa/eat/big_sausage_end")),
            Triple("dog_play", arrayOf("dog/stick_play/throw_stick"), arrayOf("grandpa/stick_play/run_for_")),
            Triple("sugar", arrayOf("dog/sugar/start", "dog/sugar/wait"), arrayOf("grandpa/sugar/start", "grandpa/sugar/wait")),
        )
        for ((id, grandpaClips, dogClips) in cases) {
            assertTrue(id, arena.dispatchAction(id))
            arena.tick(50)
            val scenes = listOf(arena.grandpa, arena.dog).map { it to it.getCurrentScript()!! }
            val clips = scenes.map { ArrayList<String>() }
            assertTrue(id, arena.runUntil(300_000) {
                scenes.forEachIndexed { i, (actor, _) -> actor.getFirstTrackName().let { if (it != "" && clips[i].lastOrNull() != it) clips[i].add(it) } }
                scenes.none { it.second.isRunning }
            })
            assertTrue(id, scenes.all { it.second.isFinished() && !it.second.isCancelled })
            // Each plays its part of the scene (under its partner's clip names); with the flags
            // the dispatcher gives, the dog comes by itself and grandpa does not whistle.
            assertPlays(clips[0], *grandpaClips)
            assertPlays(clips[1], *dogClips)
            assertTrue(id, "dog/whistle" !in clips[0])
            // Its part played, the dog goes back to its routine.
            assertTrue(id, arena.dog.getCurrentScript() is DogScript)
        }
    }

    @Test
    fun catTestRunsItsForcedActivityThenRoams() {
        val arena = openVillage()
        assertTrue(arena.dispatchAction("test_cat"))
        arena.tick(50)
        val test = arena.cat.getCurrentScript()!!
        assertTrue(arena.runUntil(5_000) { "CatActivity" in test.formatStack("/") })
        // Its chills (lounging, sunbathing up to 30 s each) may follow one another: up to ~2 min.
        assertTrue(arena.runUntil(300_000) { "CatActivity" !in test.formatStack("/") })
        assertTrue(test.formatStack("/"), test.isRunning && "CatWander" in test.formatStack("/"))
    }

    @Test
    fun atNightTheCatLiesDownToSleepUntilMorning() {
        val arena = openVillage()
        val context = arena.landscape.context
        context.getModel().getSun().position.elevation = -20.0
        context.setLocalTime(2f)
        // Its wander picks the night sleep on 1% of its turns at night: about an hour, at times several.
        assertTrue(arena.runUntil(86_400_000) { "CatNightSleep" in arena.cat.getCurrentScript()!!.formatStack("/") })
        // It lies asleep as long as the night lasts, and gets up in the morning.
        arena.runUntil(60_000) { false }
        assertTrue("CatNightSleep" in arena.cat.getCurrentScript()!!.formatStack("/") && arena.cat.pose == ActorPose.LIE)
        context.getModel().getSun().position.elevation = 30.0
        context.setLocalTime(8f)
        assertTrue(arena.runUntil(30_000) { "CatNightSleep" !in arena.cat.getCurrentScript()!!.formatStack("/") })
    }

    @Test
    fun dogAndCatRoutinesStartByTheirIdsAndMoveOn() {
        val arena = openVillage()
        arena.landscape.context.setLocalTime(12f) // by day: the cat doesn't sleep the night through
        assertTrue(arena.dispatchAction("dog"))
        assertTrue(arena.dispatchAction("cat"))
        arena.tick(50)
        assertTrue(arena.dog.getCurrentScript() is DogScript)
        val catRoutine = arena.cat.getCurrentScript() as CatWander
        val dogClips = HashSet<String>()
        val catClips = HashSet<String>()
        arena.runUntil(180_000) {
            dogClips.add(arena.dog.getFirstTrackName())
            catClips.add(arena.cat.getFirstTrackName())
            false
        }
        // (petted at the bench, the dog has started its routine afresh)
        assertTrue(arena.dog.getCurrentScript() is DogScript && catRoutine.isRunning)
        assertTrue("dog $dogClips", dogClips.size > 2)
        assertTrue("cat $catClips", catClips.size > 2)
    }

    @Test
    fun leftAloneTheDogComesToGrandmaOnHerBenchAndIsPetted() {
        val arena = openVillage()
        arena.landscape.context.getModel().getSun().position.elevation = 30.0 // by day: no kennel nap
        val hers = HashSet<String>()
        assertTrue(arena.runUntil(1_200_000) { hers.add(arena.grandma.getFirstTrackName()); arena.dog.getFirstTrackName() == "lie/petting_grandma" })
        val petted = arena.dog.getCurrentScript()!!
        assertTrue(arena.runUntil(10_000) { hers.add(arena.grandma.getFirstTrackName()); !petted.isRunning })
        assertTrue(petted.isFinished() && !petted.isCancelled && "bench/pet_dog" in hers)
        // Both go back to their routines.
        assertTrue(arena.runUntil(1_000) { arena.dog.getCurrentScript().let { it is DogScript && it !== petted } })
        assertTrue((arena.grandma.getCurrentScript() as GrandmaWanderScript).subScript !is GrandmaBenchScript)
    }

    @Test
    fun grandmaTakenFromHerBenchAsSheStrokesTheDogLeavesItToItsRoutine() {
        val arena = openVillage()
        arena.landscape.context.getModel().getSun().position.elevation = 30.0 // by day: no kennel nap
        assertTrue(arena.runUntil(1_200_000) { arena.dog.getFirstTrackName() == "pose_change/stand_to_lie" })
        assertTrue(arena.dispatchAction("grandma/cup"))
        assertTrue(arena.runUntil(30_000) { arena.dog.getFirstTrackName().let { it == "walk/default" || it.startsWith("idle/") && it != "idle/lie_default" } })
    }

    @Test
    fun theCatAtTheTreeBustsGrandpaAsleepAtHisFishingAndHeWakes() {
        val arena = openVillage()
        arena.landscape.context.setLocalTime(12f) // by day: the cat doesn't sleep the night through
        assertTrue(arena.dispatchAction("fish"))
        // (the cat comes to the tree by chance: once his fishing is over, he goes fishing again)
        var scene: GrandpaFishingScene? = null
        assertTrue(arena.runUntil(900_000) {
            (arena.grandpa.getCurrentScript() as? GrandpaFishingScene)?.let { scene = it }
            if (scene?.isRunning == false) { scene = null; arena.dispatchAction("fish") }
            arena.cat.getFirstTrackName() == "grandpa/fisher/fishing_busted"
        })
        val fishing = arena.grandpa.getCurrentScript()!!
        val his = ArrayList<String>()
        assertTrue(arena.runUntil(5_000) { his.add(arena.grandpa.getFirstTrackName()); !fishing.isRunning })
        assertTrue(fishing.isFinished() && !fishing.isCancelled && !arena.eventBus.has("fishing_sleep"))
        assertTrue("$his", his.indexOf("fishing/summer/sleep/finish") in 0 until his.indexOf("fishing/summer/sleep/fishing_cat_busted"))
        // The cat flees and sits at the tree, and goes on with its routine.
        assertTrue(arena.runUntil(30_000) { "CatTreeFishing" !in arena.cat.getCurrentScript()!!.formatStack(">") })
        assertEquals(ActorPose.SIT, arena.cat.pose)
    }
}
