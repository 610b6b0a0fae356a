/*
 * Drives the village's visitors, the horse, the storks, spawned creatures and the UFO's abductions
 * through their dispatched scenes, and checks the clips they play, where they end up and whether
 * they are seen. Most tests go through the private playScene helper. It dispatches an id, polls a
 * supplier until the actor runs a script other than its stand script, then records each new clip
 * while the actor is visible until that script stops. Finally it asserts that the script finished
 * without being cancelled. assertInOrder then checks that the expected clips occur as a
 * subsequence of the recorded ones. The supplier is called at every poll, so callers use it to
 * find a freshly spawned actor or to sample positions on the way.
 */
package app.level

import app.script.Script
import arena.script.ArenaActor
import cat.script.CatAbduction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ufo.AbductionScript
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class OtherActorsScenesTest {
    /** Dispatches [id], waits for [actor]'s scene to start and plays it out; returns it and the clips it played in sight. */
    private fun VillageArena.playScene(id: String, actor: () -> ArenaActor): Pair<Script, List<String>> {
        // A dispatch that returns false fails here, with the id as message, instead of waiting for
        // a scene that never starts.
        assertTrue(id, dispatchAction(id))
        var scene: Script? = null
        // The stand script is skipped because the actor is in it before its scene and goes back to
        // it after. The first running script of any other kind is taken as the scene.
        assertTrue(id, runUntil(20_000) { scene = actor().getCurrentScript()?.takeIf { it.isRunning && it !is VillageActor.StandScript }; scene != null })
        val clips = ArrayList<String>()
        assertTrue(id, runUntil {
            // Only frames where the actor is visible count, and consecutive repeats are folded:
            // walk, walk, idle, walk is recorded as walk, idle, walk.
            actor().takeIf { it.isVisible }?.getFirstTrackName()?.let { if (clips.lastOrNull() != it) clips.add(it) }
            !scene!!.isRunning
        })
        assertTrue(id, scene!!.isFinished() && !scene!!.isCancelled)
        return scene!! to clips
    }

    /**
     * Greedy subsequence match: i moves on only when a clip equals the next expected one. Expected
     * [land, idle] against [fly, land, peck, idle] reaches 2 and passes; [idle, land] reaches 1
     * and fails. An empty expected list always passes.
     */
    private fun assertInOrder(id: String, expected: List<String>, clips: List<String>) {
        var i = 0
        clips.forEach { if (i < expected.size && it == expected[i]) i++ }
        assertEquals("$id played $clips", expected.size, i)
    }

    @Test
    fun visitorsAndTheHorsePlayTheirScenesToTheEndAndThenStand() {
        val arena = openVillage()
        // One tick before the first visibility check, so the actors are set up at rest.
        arena.tick(50)
        val scenes = listOf(
            Triple("horse", arena.horse, listOf()),
            Triple("horse/horse_run", arena.horse, listOf()),
            Triple("cart", arena.horse, listOf("cart")),
            Triple("test_horse", arena.horse, listOf("idle", "eat", "shake")),
            Triple("moroz", arena.moroz, listOf("greet")),
            Triple("santa", arena.santa, listOf("greet")),
            Triple("witch", arena.witch, listOf("fly")),
            Triple("baba_yaga", arena.yaga, listOf("fly")),
            Triple("dragon", arena.dragon, listOf("fire")),
            Triple("gorynych", arena.dragon, listOf("fire")),
            Triple("tractor", arena.tractor, listOf()),
            Triple("ufo_alien", arena.ufo, listOf("land", "alien", "takeoff")),
            Triple("ufo_flight", arena.ufo, listOf("fly")),
        )
        // The visitors are out of sight at rest, before their scenes and after them.
        val visitors = listOf(arena.moroz, arena.santa, arena.witch, arena.yaga, arena.dragon, arena.ufo)
        for ((id, actor, expected) in scenes) {
            // At rest the visitors are hidden, while the horse and the tractor are shown. The same
            // rule is checked again once each scene has ended.
            assertEquals(id, actor !in visitors, actor.isVisible)
            val (_, clips) = arena.playScene(id) { actor }
            assertInOrder(id, expected, clips)
            assertTrue(id, actor.getCurrentScript() is VillageActor.StandScript)
            assertEquals(id, actor !in visitors, actor.isVisible)
        }
        // dragon and gorynych both play on arena.dragon; the skin is read after the whole list has
        // run.
        assertEquals("zmey", arena.dragon.skin)
    }

    @Test
    fun theFirstDragonAfterTheStartFliesAtItsHomeDepthOverTheView() {
        val arena = openVillage()
        val flight = HashSet<Pair<Int, Int>>()
        // (playScene reads the actor at every step)
        arena.playScene("dragon") { arena.dragon.also { if (it.isVisible) flight.add(it.worldX.toInt() to it.worldZ.toInt()) } }
        // Positions are truncated to Int. Every visible sample must be at depth 1500, and some
        // must lie left of 0 and some past the right end of the x range seen at that depth.
        assertEquals(setOf(1500), flight.map { it.second }.toSet())
        val view = arena.getXRange(1500f)
        assertTrue(flight.any { it.first < 0 } && flight.any { it.first > view.endInclusive })
    }

    @Test
    fun theHorseFromThePanelRunsItsStretch() {
        val arena = openVillage()
        assertTrue(arena.dispatchAction("horse"))
        // The start x is read right after dispatch, before any arena tick.
        val from = arena.horse.worldX
        val run = checkNotNull(arena.horse.getCurrentScript())
        assertTrue(arena.runUntil { !run.isRunning })
        assertTrue("${arena.horse.worldX} from $from", abs(arena.horse.worldX - from) > 150f)
    }

    @Test
    fun storksArriveAtTheNestAndOneCarriesTheBabyAcross() {
        val arena = openVillage()
        val storks = arena.storkFactory
        val (_, clips) = arena.playScene("stork") { storks.firstStork() }
        assertInOrder("stork", listOf("land", "idle"), clips)
        // Waits until the second stork has settled into its stand script before checking the first
        // one against the nest.
        arena.runUntil { storks.secondStork().getCurrentScript() is VillageActor.StandScript }
        assertEquals(storks.nest().worldX, storks.firstStork().worldX, 0.1f)
        assertTrue(storks.nest().isVisible && storks.secondStork().isVisible)

        val (_, carry) = arena.playScene("stork_baby") { storks.firstStork() }
        assertInOrder("stork_baby", listOf("fly"), carry)
        assertEquals("baby", storks.firstStork().skin)
        // A null parent after the carry means the stork is no longer in the container.
        assertNull(storks.firstStork().parent)
    }

    @Test
    fun spawnedCreaturesPlayTheirClipsAndLeaveTheScene() {
        val arena = openVillage()
        val creatures = listOf(
            "pigeon" to listOf("fly", "land", "peck", "fly"),
            "crow" to listOf("fly", "land", "peck", "fly"),
            "sparrow" to listOf("fly", "land", "peck", "fly"),
            "mouse" to listOf("sniff"),
            "bug" to listOf("crawl"),
            "dragonfly" to listOf("hover"),
            "bunny_easter" to listOf("hop", "egg"),
        )
        for ((id, expected) in creatures) {
            // A snapshot of the children taken before the dispatch tells the spawned creature
            // apart from actors already there.
            val before = arena.container.children.toSet()
            var creature: ArenaActor? = null
            val (_, clips) = arena.playScene(id) {
                // The first new ArenaActor is cached in creature. first() throws if none has
                // appeared, so the spawn must be in the container by the first poll after
                // dispatch.
                creature ?: (arena.container.children.first { it !in before && it is ArenaActor } as ArenaActor).also { creature = it }
            }
            assertInOrder(id, expected, clips)
            assertNull(id, creature!!.parent)
        }
    }

    @Test
    fun abductedVillagersVanishAWhileAndComeBackAndTheCatFleesTheUfo() {
        val arena = openVillage()
        for ((id, villager) in listOf("ufo_dog" to arena.dog, "ufo_grandpa" to arena.grandpa)) {
            var gone = false
            var back = false
            assertTrue(id, arena.dispatchAction(id))
            assertTrue(id, arena.runUntil(20_000) { villager.getCurrentScript() is AbductionScript })
            val abduction = villager.getCurrentScript()!!
            // (as it ends: then he goes back to his routine, which may take him out of sight again)
            abduction.finishedEvent.once { back = villager.isVisible }
            // gone latches true once the villager is hidden at any poll, however briefly.
            assertTrue(id, arena.runUntil { gone = gone || !villager.isVisible; !abduction.isRunning })
            assertTrue(id, gone && back && abduction.isFinished() && !abduction.isCancelled)
        }
        // The UFO flew over for them and is back out of sight at home.
        assertTrue(arena.runUntil { arena.ufo.getCurrentScript() is VillageActor.StandScript })
        assertFalse(arena.ufo.isVisible)

        assertTrue(arena.dispatchAction("ufo_cat"))
        var flee: Script? = null
        // The flee runs as the subScript of the cat's current script. as? gives null for any other
        // subScript, so polling goes on.
        assertTrue(arena.runUntil(20_000) { flee = arena.cat.getCurrentScript()?.subScript as? CatAbduction.CatFlee; flee != null })
        assertTrue(arena.runUntil { !flee!!.isRunning })
        assertTrue(flee!!.isFinished())
        assertFalse(arena.cat.isVisible)
        // After fleeing, the cat must be back in view within the limit of 1_000.
        assertTrue(arena.runUntil(1_000) { arena.cat.isVisible })
    }
}
