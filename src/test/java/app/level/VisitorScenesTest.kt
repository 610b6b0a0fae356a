/*
 * Runs single actors and scripts in a bare arena attached to a test landscape. It covers a
 * visiting witch crossing the scene and going home, a horse walking to a target, birds flying off
 * with only a few big ones kept, and weather reaching the landscape's view model. The private
 * runUntil ticks the arena, and loaded adds an actor and blocks until it has loaded, so each test
 * starts from a loaded actor.
 */
package app.level

import animal.GoToScript
import app.horse.HorseActor
import app.witch.WitchActor
import appcontext.ResourceLoader
import arena.script.Arena
import arena.script.Landscape
import bird.Bird
import bird.BirdFactory
import bird.BirdFlightScript
import horse.HorseWalkScript
import landscape.NavGraph
import navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import witch.WitchScript
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.waitUntil
import yo.lib.mp.model.weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class VisitorScenesTest {
    private val arena = Arena().apply {
        attach(Landscape(LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))))
    }

    /**
     * Ticks in 50 ms steps until done holds or 2000 ticks (100 s of arena time) have passed; it
     * returns nothing, so each test asserts the outcome afterwards.
     */
    private fun runUntil(done: () -> Boolean) {
        var n = 0
        while (!done() && n++ < 2000) arena.tick(50)
    }

    private fun <T : VillageActor> loaded(actor: T): T {
        arena.add(actor)
        actor.whenReady { }
        waitUntil { actor.isLoaded }
        return actor
    }

    @Test
    fun visitorComesInPlaysItsClipLeavesAndGoesBackHome() {
        val witch = loaded(WitchActor(arena))
        witch.worldX = 0f
        witch.direction = 2
        val clips = ArrayList<String>()
        var farthest = 0f
        val script = WitchScript()
        witch.runScript(script)
        // Running the script places the witch at once: starting from 0, she is at -1500 before any
        // tick.
        assertEquals(-1500f, witch.worldX, 0.1f)
        runUntil {
            witch.getFirstTrackName()?.let { if (clips.lastOrNull() != it) clips.add(it) }
            // The farthest x reached must pass 1400, showing she crossed the scene before being
            // put back home at 200.
            farthest = maxOf(farthest, witch.worldX)
            !script.isRunning
        }

        assertTrue(script.isFinished())
        assertTrue("fly" in clips)
        assertTrue(farthest > 1400f)
        // Gone off the far side, she is back at home standing.
        assertTrue(witch.getCurrentScript() is VillageActor.StandScript)
        assertEquals(200f, witch.worldX, 0.1f)
    }

    @Test
    fun horseWalkRunsToItsTarget() {
        val horse = loaded(HorseActor(arena))
        horse.worldX = 100f
        val walk = HorseWalkScript()
        // The GoToScript is set running before it is added to the walk, and the walk must end with
        // the horse at 400 within 0.1.
        walk.add(GoToScript(400f).also { it.setRunning(true) })
        horse.runScript(walk)
        runUntil { !walk.isRunning }

        assertTrue(walk.isFinished())
        assertEquals(400f, horse.worldX, 0.1f)
    }

    @Test
    fun spawnedBirdFliesOffTheSceneAndOnlyThreeBigBirdsAreKept() {
        val birds = BirdFactory(arena)
        val pigeons = List(4) { Bird(birds, "pigeon") }
        pigeons.forEach { bird ->
            loaded(bird)
            bird.pickSpot()
            bird.runScript(BirdFlightScript())
            if (bird.isTracked()) birds.track(bird)
        }
        // With four pigeons tracked, the first has left the container while the fourth is still on
        // it; a sparrow is not tracked at all.
        assertNull(pigeons[0].parent)
        assertEquals(arena.container, pigeons[3].parent)
        assertFalse(Bird(birds, "sparrow").isTracked())

        // Every pigeon is taken to still have a current script; the loop ends when none of those
        // scripts runs, and by then all pigeons must have left the container.
        runUntil { pigeons.none { it.getCurrentScript()!!.isRunning } }
        assertTrue(pigeons.all { it.parent == null })
    }

    @Test
    fun landscapeWeatherViewTellsOfRain() {
        val weather = arena.landscape.view.model.weather
        var changes = 0
        weather.onChange.add { changes++ }
        arena.landscape.context.setWeather(WeatherRecord(12f, "overcast", 3f, 90f, "rain"))

        // A single setWeather raises exactly one change on the view's weather, whose precipitation
        // then reads as rain.
        assertEquals(1, changes)
        assertTrue(weather.current.precipitation.isRain())
    }
}
