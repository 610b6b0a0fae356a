package app.level

import app.pig.HerdingCowsScript
import app.pig.PigWanderScript
import app.village.cow.Cow
import app.village.cow.CowWanderBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import village.butterfly.ButterflyTask
import yo.lib.mp.model.weather.WeatherRecord

@RunWith(RobolectricTestRunner::class)
class PigCowScenesTest {
    private val VillageArena.insects get() = container.getChildren().filterIsInstance<ButterflyTask>()

    @Test
    fun pigScenesPlayAndEnd() {
        val arena = openVillage()
        for (id in listOf("test_pig", "coffee_cup", "pig_puddle", "pig_bath", "rocket")) {
            arena.playScene(id, arena.pig)
        }
    }

    @Test
    fun cowScenesAndThePigSkiBehindTheTractorPlayAndEnd() {
        val arena = openVillage()
        arena.playScene("pig_ski", arena.tractor)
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
        arena.landscape.context.setLocalTime(6.5f)
        assertTrue(arena.runUntil(70_000) { arena.pig.getCurrentScript() is HerdingCowsScript })
    }

    @Test
    fun theCowLivesByItself() {
        val arena = openVillage()
        arena.tick(50)
        val life = arena.cow.getCurrentScript()
        assertTrue(life is CowWanderBehavior)
        val x = arena.cow.worldX
        assertTrue(arena.runUntil(120_000) { arena.cow.worldX != x })
        assertTrue(life!!.isRunning)
    }

    @Test
    fun firefliesFillAWarmNightAndLeaveAtDawn() {
        val arena = openVillage()
        val context = arena.landscape.context
        context.setWeather(WeatherRecord(20f, "clear", 1f, 0f, "no"))
        context.getModel().getSun().position.elevation = -10.0
        context.setLocalTime(23f)
        arena.tick(50)
        assertEquals(30, arena.insects.count { it.kind == ButterflyTask.Kind.FIREFLY && it.getCurrentScript()?.isRunning == true })

        context.getModel().getSun().position.elevation = 30.0
        context.setLocalTime(12f)
        arena.tick(50)
        assertEquals(0, arena.insects.count { it.getCurrentScript()?.isRunning == true })
    }
}
