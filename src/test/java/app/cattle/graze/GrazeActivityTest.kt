/*
 * Tests the graze activity on a cow actor in a Robolectric test arena. Each test builds a cattle
 * with one tail skin and fixed head eat clips, loads its skeleton, starts the idle clip and
 * launches it, then runs a GrazeActivity script on it. The first test sets the sun's elevation to
 * 5, ticks 200 times and checks that the head went down and came up again before a normal finish.
 * The second test expects IllegalArgumentException when spawnLocked is left unset.
 */
package app.cattle.graze

import appcontext.ResourceLoader
import arena.script.Arena
import arena.script.Landscape
import landscape.NavGraph
import navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.SpineLoader
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class GrazeActivityTest {
    private val context = LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))
    private val arena = Arena().apply { attach(Landscape(context)) }

    private class TestCattle(arena: Arena) : Cattle(arena) {
        /**
         * With one tail skin, the first test can expect exactly "tracks/tail_1" on track 2.
         */
        override fun createTailScript() = ScriptCattleTail().apply { setSkins(arrayOf("tracks/tail_1")) }
    }

    private fun launchCattle() = TestCattle(arena).apply {
        spineObject.setSkeleton("cow.skel")
        SpineLoader.load(spineObject)
        getHeadCommand().animGrazeHeadEat = arrayOf("graze/tracks/head/eat_1")
        getHeadCommand().animGrazeHeadEatUp = arrayOf("graze/tracks/head/eat_up_1")
        playAnimation(0, "idle")
        launch()
    }

    @Test
    fun grazingAtLowSunLowersTheHeadThenRaisesItAndFinishes() {
        context.getModel().getSun().position.elevation = 5.0
        val cattle = launchCattle()
        cattle.spawnLocked = true
        val graze = object : GrazeActivity("graze") {}
        cattle.runScript(graze)

        var headWentDown = false
        // The test runs 200 ticks of 50 each. headWentDown stays true once isHeadDown has been
        // seen, because the head is up again by the end.
        repeat(200) {
            cattle.tick(50)
            headWentDown = headWentDown || cattle.isHeadDown
        }

        // The head goes down as grazing starts; the low sun makes the cattle eat, which asks for
        // the next activity: the head is raised again before the activity finishes.
        assertTrue(headWentDown)
        assertTrue(graze.isFinished() && !graze.isCancelled)
        assertFalse(cattle.isHeadDown)
        assertEquals("tracks/tail_1", cattle.getTrack(2)?.animationName)
    }

    @Test
    fun grazingWithoutSpawnLockIsRefused() {
        val cattle = launchCattle()
        val failure = runCatching { cattle.runScript(object : GrazeActivity("graze") {}) }.exceptionOrNull()
        assertTrue(failure is IllegalArgumentException)
    }
}
