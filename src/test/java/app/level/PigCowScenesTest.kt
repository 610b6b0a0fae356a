/*
 * Plays the pig's, the cow's and the insects' scenes in the village and checks how they end and
 * where they are seen. That covers puddle spots, the rocket's satellite, the herd crossing, the
 * cow's wander and grazing, the UFO taking a grazing cow, and the cow's idle sounds. Where a scene
 * depends on the time of day, the sun's elevation or the weather, tests set these on the landscape
 * context first. They then dispatch an id or start a script directly and poll with runUntil,
 * gathering positions, clips or spawned children until the script stops. Two extension properties
 * read the arena: insects lists the ButterflyTask children, and grazing tells whether the cow's
 * current subScript is a CowGraze.
 */
package app.level

import app.pig.CoffeeWalkThroughScript
import app.pig.HerdingCowsScript
import app.pig.PigWanderScript
import app.pig.PuddleScript
import app.script.Script
import app.pig.SatelliteActor
import app.village.cow.Cow
import app.village.cow.CowGraze
import app.village.cow.CowWanderBehavior
import app.launcher.Launcher
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import routine.GoHomeScript
import village.butterfly.ButterflyTask
import yo.lib.mp.model.weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class PigCowScenesTest {
    /**
     * Filtered afresh on each read, so it reflects the container at that moment.
     */
    private val VillageArena.insects get() = container.getChildren().filterIsInstance<ButterflyTask>()
    /**
     * False when the cow has no current script.
     */
    private val VillageArena.grazing get() = cow.getCurrentScript()?.subScript is CowGraze

    /** Opens the village at noon (a low sun ends grazing at once). */
    private fun openVillageAtNoon() = openVillage().apply {
        // A noon clock and a sun at 30 degrees are both set, then one tick lets the actors see
        // them before the test starts.
        landscape.context.setLocalTime(12f)
        landscape.context.getModel().getSun().position.elevation = 30.0
        tick(50)
    }

    @Test
    fun pigScenesPlayAndEnd() {
        val arena = openVillage()
        // The only checks are those inside playScene; the clips it returns are not used.
        for (id in listOf("test_pig", "coffee_cup", "pig_puddle", "pig_bath", "rocket")) {
            arena.playScene(id, arena.pig)
        }
    }

    @Test
    fun thePuddlePlaysAtItsEntranceInViewDispatchedOrWalkedInTo() {
        val arena = openVillage()
        val pig = arena.pig
        /** The places (x, z) the pig plays its puddle clips at, and how many places it is seen at before. */
        fun puddlePlaces(scene: Script): Pair<Set<Pair<Float, Float>>, Int> {
            // before gathers distinct x positions only until the first puddle clip. Its size is
            // returned as evidence that the pig walked in.
            val before = HashSet<Float>()
            val places = HashSet<Pair<Float, Float>>()
            assertTrue(arena.runUntil {
                // Any clip under scene/ counts as a puddle clip, and each (x, z) where one plays
                // is collected.
                if (pig.getFirstTrackName().startsWith("scene/")) places.add(pig.worldX to pig.worldZ)
                else if (places.isEmpty()) before.add(pig.worldX)
                !scene.isRunning
            })
            return places to before.size
        }
        for (id in listOf("pig_puddle", "pig_bath")) {
            assertTrue(arena.dispatchAction(id))
            // One tick lets the dispatched scene become the pig's current script.
            arena.tick(50)
            val (places, _) = puddlePlaces(checkNotNull(pig.getCurrentScript()))
            assertEquals(id, 1, places.size)
            val (x, z) = places.single()
            // A single spot is required, at x 150 or -200, and inside the x range seen at that
            // spot's depth.
            assertTrue("$id $x", x in setOf(150f, -200f) && arena.getXRange(z).containsFloat(x))
        }
        // The wander's puddle: the pig is put at the edge of the view behind it and walks in.
        val puddle = PuddleScript()
        puddle.actor = pig
        // The puddle target's spot kind is set on the pig before enterFromEdge places it.
        pig.spotKind = puddle.createTarget().getSpotKind()
        pig.enterFromEdge()
        val view = arena.getXRange(pig.worldZ)
        // The pig must start at or beyond either end of the view's x range at its depth.
        assertTrue(pig.worldX <= view.start || pig.worldX >= view.endInclusive)
        pig.startScript(puddle)
        val (places, walked) = puddlePlaces(puddle)
        // walked > 10 needs more than ten distinct x values seen before the first puddle clip.
        assertTrue("$places", places.size == 1 && places.single().first in setOf(150f, -200f) && walked > 10)
    }

    @Test
    fun aRocketAtNightPutsUpASatelliteThatFliesOver() {
        val arena = openVillage()
        // The pig is out of sight until a scene brings it in.
        assertFalse(arena.pig.isVisible)
        // A negative elevation puts the sun below the horizon for the rocket.
        arena.landscape.context.getModel().getSun().position.elevation = -10.0
        assertTrue(arena.dispatchAction("rocket"))
        arena.tick(50)
        assertTrue(arena.pig.isVisible)
        val rocket = checkNotNull(arena.pig.getCurrentScript())
        val sky = HashSet<SatelliteActor>()
        // filterIsInstanceTo adds into the set at every poll, so any satellite seen while the
        // rocket runs is kept, even one removed before the end.
        assertTrue(arena.runUntil { arena.container.getChildren().filterIsInstanceTo(sky); !rocket.isRunning })
        assertFalse(rocket.isCancelled)
        assertEquals(1, sky.size)
        // Exactly one satellite was put up, and it is disposed once the rocket ends.
        assertTrue(sky.single().isDisposed())
    }

    @Test
    fun aCoffeeWalkAfterTheRocketIsSeenCrossing() {
        val arena = openVillage()
        arena.playScene("rocket", arena.pig)
        // The rocket leaves the pig hidden, and the coffee walk starts from that state.
        assertFalse(arena.pig.isVisible)
        val walk = CoffeeWalkThroughScript()
        arena.pig.runScript(walk)
        val seenAt = HashSet<Int>()
        assertTrue(arena.runUntil { if (arena.pig.isVisible) seenAt.add(arena.pig.worldX.toInt()); !walk.isRunning })
        // More than ten distinct integer x values while visible show that the pig was seen moving
        // across.
        assertTrue(seenAt.toString(), seenAt.size > 10)
    }

    @Test
    fun thePigWatchesFootballThenRunsHome() {
        val arena = openVillage()
        val clips = arena.playScene("pig/football", arena.pig)
        assertTrue(clips.toString(), clips.last().startsWith("scene/football/end_"))
        val home = arena.pig.getCurrentScript()
        // Right after the football scene, the pig's current script must already be a GoHomeScript.
        assertTrue(home is GoHomeScript)
        assertTrue(arena.runUntil { !home!!.isRunning })
        assertFalse(home!!.isCancelled)
    }

    @Test
    fun theHerdCrossesTheRoadAndTheSessionEnds() {
        val arena = openVillage()
        assertTrue(arena.dispatchAction("cow_herd"))
        arena.tick(50)
        val herding = checkNotNull(arena.pig.getCurrentScript() as? HerdingCowsScript)
        val herd = HashSet<Cow>()
        val crossed = arena.runUntil {
            // The village's own cow is excluded, and herd only grows, so cows disposed and removed
            // earlier still count.
            arena.container.getChildren().filterIsInstance<Cow>().filterTo(herd) { it !== arena.cow }
            // Done when five herd cows have been seen, all of them are disposed, and the herding
            // script has stopped.
            herd.size == 5 && herd.all { it.isDisposed() } && !herding.isRunning
        }
        assertTrue("cows ${herd.size}, left ${herd.count { it.isDisposed() }}: ${herding.describe()}", crossed)
        assertFalse(herding.isCancelled)
    }

    @Test
    fun cowScenesAndThePigSkiBehindTheTractorPlayAndEnd() {
        val arena = openVillage()
        // The tractor is passed as the second actor, since the pig's ski scene pulls it in.
        val ski = arena.playScene("pig_ski", arena.pig, arena.tractor)
        assertTrue(ski.toString(), ski.any { it.startsWith("ski_tractor/") })
        for (id in listOf("test_cow", "cow", "cow_figure_skate", "ufo_cow")) {
            arena.playScene(id, arena.cow)
        }
    }

    @Test
    fun insectsFlyAcrossAndLeave() {
        val arena = openVillage()
        for (id in listOf("firefly", "butterfly")) {
            assertTrue(arena.dispatchAction(id))
            arena.tick(50)
            // The last ButterflyTask after the tick is taken as the insect just spawned.
            val flight = checkNotNull(arena.insects.last().getCurrentScript())
            assertTrue(id, arena.runUntil { !flight.isRunning })
            assertFalse(id, flight.isCancelled)
        }
    }

    @Test
    fun thePigsWanderTakesTheHerdOutAtGrazeTime() {
        val arena = openVillage()
        val wander = arena.pig.getCurrentScript()
        assertTrue(wander is PigWanderScript)
        // Setting the clock to 6.5 must lead the pig's wander to start herding within the 70_000
        // limit.
        arena.landscape.context.setLocalTime(6.5f)
        assertTrue(arena.runUntil(70_000) { arena.pig.getCurrentScript() is HerdingCowsScript })
    }

    @Test
    fun theCowLivesByItself() {
        val arena = openVillage()
        arena.tick(50)
        assertTrue(arena.cow.getCurrentScript() is CowWanderBehavior)
        // It steps, stands a while in its stand clip and steps on, pass after pass.
        val places = HashSet<Int>()
        val clips = HashSet<String>()
        // (its grazing, now and then, walks slowly: up to 20 minutes)
        assertTrue("$places $clips", arena.runUntil(1_200_000) {
            // Integer x positions and first-track clips build up across polls. The x spread must
            // exceed 100, and both a walk clip and an idle clip must have played.
            places.add(arena.cow.worldX.toInt()); clips.add(arena.cow.getFirstTrackName())
            places.max() - places.min() > 100 && "walk/default" in clips && clips.any { it.startsWith("idle/") }
        })
        // It stands at its place's depth (the road's, where its wander starts) and walks the range seen there.
        assertEquals(arena.contextHolder.getRoad().getCenterZ(), arena.cow.worldZ)
        val range = arena.cow.getWalkRange()
        // Every sampled x must lie inside the cow's walk range.
        assertTrue("$places in ${range.min}..${range.max}", places.all { range.contains(it.toFloat()) })
        assertTrue(arena.cow.getCurrentScript()!!.isRunning)
    }

    @Test
    fun firefliesFillAWarmNightAndLeaveAtDawn() {
        val arena = openVillage()
        val context = arena.landscape.context
        // Weather, a sun below the horizon and 23:00 are set together before a single tick.
        context.setWeather(WeatherRecord(20f, "clear", 1f, 0f, "no"))
        context.getModel().getSun().position.elevation = -10.0
        context.setLocalTime(23f)
        arena.tick(50)
        // Exactly 30 fireflies must be running after that one tick.
        assertEquals(30, arena.insects.count { it.kind == ButterflyTask.Kind.FIREFLY && it.getCurrentScript()?.isRunning == true })

        context.getModel().getSun().position.elevation = 30.0
        context.setLocalTime(12f)
        arena.tick(50)
        // After a daytime tick, no ButterflyTask of any kind is still running.
        assertEquals(0, arena.insects.count { it.getCurrentScript()?.isRunning == true })
    }

    @Test
    fun theCowGrazesFromItsWanderAndGoesBackToItAgainAndAgain() {
        val arena = openVillageAtNoon()
        val cow = arena.cow
        val wander = cow.getCurrentScript()!!
        val clips = HashSet<String>()
        var headDown = false
        // Two passes check that grazing hands control back to the same wander each time.
        repeat(2) {
            assertTrue(arena.runUntil(3_600_000) { arena.grazing })
            // Grazing, its head goes down and eats, it walks with the graze walk, at the road's depth, in view.
            // (a graze ends on 2% of its idles: it may take long)
            assertTrue(arena.runUntil(3_600_000) {
                // Each entry pairs the body clip with track 1's animation, as in "graze/walk
                // graze/tracks/head/eat_…".
                clips.add(cow.getFirstTrackName() + " " + cow.getTrack(1)?.animationName)
                headDown = headDown || cow.isHeadDown
                // Depth and walk range are asserted at every poll while grazing, not only at the
                // end.
                assertEquals(arena.contextHolder.getRoad().getCenterZ(), cow.worldZ)
                assertTrue(cow.getWalkRange().contains(cow.worldX))
                !arena.grazing
            })
            // Its head comes up and its wander goes on.
            assertFalse(cow.isHeadDown)
            // Track 1 must finish on the head-end clip once grazing stops.
            assertEquals("graze/tracks/head/end", cow.getTrack(1)?.animationName)
            // Identity check: the wander object captured at the start is still the one running.
            assertTrue(cow.getCurrentScript() === wander && wander.isRunning)
        }
        assertTrue("$clips", headDown && clips.any { it.startsWith("graze/walk graze/tracks/head/eat_") })
    }

    @Test
    fun aGrazingCowInTheBackyardIsTakenByTheUfoFlyingOverAndSetDown() {
        val arena = openVillageAtNoon()
        val cow = arena.cow
        // Waits for idle/0 before moving the cow to the backyard.
        arena.runUntil { cow.getFirstTrackName() == "idle/0" }
        cow.setLocation(Launcher.Location.BACKYARD)
        // While it grazes the UFO flies over (Surprise: UFO), again until it takes the cow.
        var takenGrazing = false
        assertTrue(arena.runUntil(7_200_000) {
            // The flight is dispatched again only while the cow grazes and the UFO is out of
            // sight, so a single flight is in the air at a time.
            if (arena.grazing && !arena.ufo.isVisible) arena.dispatchAction("ufo_flight")
            // takenGrazing records whether the cow was grazing at the poll where it is first seen
            // abducted.
            cow.isAbducted().also { if (it) takenGrazing = arena.grazing }
        })
        assertTrue(takenGrazing && !cow.isVisible)
        assertTrue(arena.runUntil { !cow.isAbducted() })
        // Set down in view in the backyard, its head up; the cow and the UFO are free again.
        assertTrue(cow.isVisible && !cow.isHeadDown && !cow.hasActivity() && !arena.ufo.hasActivity())
        // Set down at the yard spot's depth, not the road's.
        assertEquals(arena.contextHolder.getYardSpot().getZ(), cow.worldZ)
        assertTrue(cow.getWalkRange().contains(cow.worldX) && cow.getCurrentScript()!!.isRunning)
    }

    @Test
    fun standingInItsWanderTheCowMoosAndFarts() {
        val arena = openVillageAtNoon()
        val cow = arena.cow
        val sounds = checkNotNull(arena.landscape.context.soundManager)
        // Body-skin sounds first, then six fart sounds; take(4) and drop(4) split the list after
        // its first four entries.
        val idleSounds = Cow.allBodySkins.map { sounds.getSound(it) } + (1..6).map { sounds.getSound("village/fart_$it") }
        // All are stopped first, so a later isPlaying reflects a new play.
        idleSounds.forEach { it.stop() }
        val moos = HashSet<String>()
        // (a moo ends a stand on one pass in five, and a graze between them may take long)
        assertTrue(arena.runUntil(14_400_000) {
            cow.getFirstTrackName().takeIf { it.startsWith("idle/moo") }?.let { moos.add(it) }
            // Two distinct moo clips must be seen.
            moos.size == 2
        })
        // (its moo is heard at the clip's sound event)
        assertTrue(arena.runUntil(10_000) { idleSounds.take(4).any { it.isPlaying } })
        // The fart plays on track 3, separate from the body clip.
        assertTrue(arena.runUntil(7_200_000) { cow.getTrack(3)?.animationName == "idle/fart" })
        // Advances Robolectric's main looper by two seconds, so work posted for that span runs
        // before the sound check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(idleSounds.drop(4).any { it.isPlaying })
    }
}
