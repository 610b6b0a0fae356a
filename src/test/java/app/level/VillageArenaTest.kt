package app.level

import creature.GaitScript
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
        repeat(20) { arena.tick(50) }

        assertTrue(arena.horse.getCurrentScript() is VillageActor.StandScript)
        assertTrue(arena.grandpa.getCurrentScript()?.isRunning == true)
    }

    @Test
    fun dispatchInterruptsTheActorAndStartsAKnownSceneButRefusesAnUnknownId() {
        val arena = openVillage()
        arena.tick(50)
        val routine = arena.horse.getCurrentScript()

        assertFalse(arena.dispatchAction("no_such_activity"))
        assertTrue(arena.dispatchAction("horse/horse_run"))
        assertFalse(routine!!.isRunning)
        assertTrue(arena.horse.getCurrentScript() is GaitScript)
    }
}
