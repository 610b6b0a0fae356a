/*
 * Checks that village actors settle into their standing routine once loaded and launched in a bare
 * arena. A chicken flock is preloaded through its load task, while a horse only loads after it is
 * launched. The arena is attached to a test landscape when the class is built, so actors can be
 * added to it directly.
 */
package app.level

import app.chicken.ChickenFlock
import app.horse.HorseActor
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
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class VillageActorsTest {
    private val arena = Arena().apply {
        attach(Landscape(LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))))
    }

    @Test
    fun actorsLoadAndStartTheirRoutineWhenLaunched() {
        // The flock is preloaded as the arena's load task does; the horse loads when launched.
        val flock = ChickenFlock(arena)
        val flockLoad = flock.createLoadTask().apply { start() }
        waitUntil { flockLoad.isFinished() }
        val horse = HorseActor(arena)
        arena.add(horse)
        // Adding the horse to the arena does not load it; loading waits for launch.
        assertFalse(horse.isLoaded)
        horse.launch()
        flock.launch()
        waitUntil { horse.isLoaded }
        // Twenty 50 ms ticks give one second of arena time for the routines to start.
        repeat(20) { arena.tick(50) }

        assertEquals("horse.skel", horse.spineObject.getSkeletonName())
        assertTrue(horse.getCurrentScript() is VillageActor.StandScript && horse.getCurrentScript()!!.isRunning)
        assertEquals("idle", horse.getFirstTrackName())
        // All five chickens must be on the arena's container and in their idle clip; a chicken off
        // the container or in another clip lowers the count.
        assertEquals(5, flock.chickens.count { it.parent == arena.container && it.getFirstTrackName() == "idle" })
    }
}
