/*
 * Exercises the village opened through the window's loader: its actors' default routines,
 * dispatching scene ids by name, each actor's return to its routine after a scene, and the swing
 * scenes listed by the debug panel. Each test opens a fresh village with openVillage and advances
 * it with runUntil or playScene, which tick in 50 ms steps and flush the main looper between
 * steps.
 */
package app.level

import app.script.Script
import app.village.cow.CowWanderBehavior
import creature.GaitScript
import debug.DebugPanel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VillageArenaTest {
    @Test
    fun villageOpensByTheDefaultIdAndItsActorsStartTheirRoutines() {
        val arena = openVillage()
        assertTrue(arena.isAttached)
        // One second of arena time in 50 ms ticks before the routines are checked.
        repeat(20) { arena.tick(50) }

        assertTrue(arena.horse.getCurrentScript() is VillageActor.StandScript)
        assertTrue(arena.grandpa.getCurrentScript()?.isRunning == true)
    }

    @Test
    fun dispatchInterruptsTheActorAndStartsAKnownSceneButRefusesAnUnknownId() {
        val arena = openVillage()
        // One tick, so the horse has a routine script to capture before the dispatch.
        arena.tick(50)
        val routine = arena.horse.getCurrentScript()

        // An unknown id is refused and leaves the routine alone; the known id then cancels the
        // routine and puts a GaitScript on the horse.
        assertFalse(arena.dispatchAction("no_such_activity"))
        assertTrue(arena.dispatchAction("horse/horse_run"))
        assertFalse(routine!!.isRunning)
        assertTrue(arena.horse.getCurrentScript() is GaitScript)
    }

    @Test
    fun afterADispatchedSceneEachActorIsBackOnItsRoutine() {
        val arena = openVillage()
        arena.grandpa.interrupt()
        arena.playScene("grandpa/tree", arena.grandpa)
        // For 30 s on he runs his routine's scenes, not frozen in his last clip.
        val clips = HashSet<String>()
        // The lambda records each clip as a side effect and reports done only if grandpa's script
        // stops; false after 30 s means a script kept running the whole time and more than one
        // clip played.
        assertFalse(arena.runUntil(30_000) { clips.add(arena.grandpa.getFirstTrackName()); arena.grandpa.getCurrentScript()?.isRunning != true })
        assertTrue("$clips", clips.size > 1)
        for (id in listOf("cow", "ufo_cow")) {
            arena.playScene(id, arena.cow)
            assertTrue(id, arena.cow.getCurrentScript() is CowWanderBehavior)
        }
        // Those whose routine is to stand stand in their stand clip.
        for ((id, actor) in listOf("horse" to arena.horse, "santa" to arena.santa, "dragon" to arena.dragon)) {
            assertTrue(id, arena.dispatchAction(id))
            var scene: Script? = null
            // Waits up to 20 s for the dispatched scene, meaning any script other than the stand
            // routine, then up to the default 300 s for that scene to end.
            assertTrue(id, arena.runUntil(20_000) { scene = actor.getCurrentScript()?.takeIf { it !is VillageActor.StandScript }; scene != null })
            assertTrue(id, arena.runUntil { !scene!!.isRunning })
            // A condition that never holds makes this a fixed 5 s run, giving the routine time to
            // resume after the scene.
            arena.runUntil(5_000) { false }
            assertTrue(id, actor.getCurrentScript() is VillageActor.StandScript && actor.getCurrentScript()!!.isRunning)
            assertEquals(id, "idle", actor.getFirstTrackName())
        }
    }

    @Test
    fun theDebugPanelsSwingsIdsStartTheirScenes() {
        val arena = openVillage()
        // Only ids ending in swings are kept, and their order fixes which actor each id is paired
        // with below.
        val ids = (arena.villageLandscape as DebugPanel.Target).activityIds.filter { it.endsWith("swings") }
        assertEquals(listOf("grandpa/swings", "cat/swings"), ids)
        for ((id, actor) in ids.zip(listOf(arena.grandpa, arena.cat))) {
            assertTrue(id, arena.dispatchAction(id))
            assertTrue(id, arena.runUntil(30_000) { "swing" in actor.getFirstTrackName() })
        }
    }
}
