/*
 * Runs TractorSkiScript on a pig ArenaActor in a bare Arena attached to a Landscape built from a
 * test LandscapeContext. The actor is ticked by hand in steps of 50. The script must keep playing
 * ski clips while it runs, then end on its own, uncancelled, once asked to move on.
 */
package app.pig

import appcontext.ResourceLoader
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.Landscape
import landscape.NavGraph
import navigation.Navigation
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.SpineLoader
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class TractorSkiScriptTest {
    private val context = LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))
    private val arena = Arena().apply { attach(Landscape(context)) }

    @Test
    fun skiingPlaysSkiClipsUntilAskedToStopThenEnds() {
        // The skeleton is loaded before the script runs, so track 0 has clips to play.
        val pig = ArenaActor(arena).apply {
            spineObject.setSkeleton("pig.skel")
            SpineLoader.load(spineObject)
        }
        val ski = TractorSkiScript()
        pig.runScript(ski)

        // Collects every animation name seen on track 0 over 300 ticks. The set must be non-empty
        // and every name must be under "ski_tractor/".
        val clips = HashSet<String>()
        repeat(300) {
            pig.tick(50)
            pig.getTrack(0)?.animationName?.let { clips.add(it) }
        }
        assertTrue(clips.isNotEmpty() && clips.all { it.startsWith("ski_tractor/") })
        assertTrue(ski.isRunning)

        // requestNext asks the script to stop. Then 100 more ticks let it finish by itself.
        ski.requestNext()
        repeat(100) { pig.tick(50) }
        assertTrue(ski.isFinished() && !ski.isCancelled)
    }
}
