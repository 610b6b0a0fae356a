/*
 * Drives actor scripts in a test arena by ticking actors in fixed 50 ms steps, and records what
 * callbacks see in a shared log stamped with the test clock. One test checks that a single script
 * runs its queued clip, delay, nested script and callbacks in order and raises its finished event
 * once. The other checks that two scripts joined by an interaction wait at a barrier until both
 * have arrived. Time moves only inside runFor, so each script must be running before runFor is
 * called.
 */
package arena.script

import app.script.Script
import appcontext.ResourceLoader
import arena.command.BarrierCommand
import arena.command.SingleAnimationCommand
import landscape.NavGraph
import navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.SpineLoader
import yo.lib.mp.gl.landscape.context.LandscapeContext

@RunWith(RobolectricTestRunner::class)
class ScriptFrameworkTest {
    private val arena = Arena().apply {
        attach(Landscape(LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))))
    }
    /**
     * Test clock in ms, raised only by runFor; callbacks read it to stamp their log entries.
     */
    private var time = 0L
    private val log = ArrayList<String>()

    /**
     * Names the actor, then points its skeleton at "<name>.skel" and loads it, so the cow actor
     * reads cow.skel.
     */
    private fun newActor(name: String) = ArenaActor(arena).apply {
        this.name = name
        spineObject.setSkeleton("$name.skel")
        SpineLoader.load(spineObject)
    }

    /**
     * Only whole 50 ms steps are run: runFor(3000) makes 60 ticks and ends at 3000, while
     * runFor(120) ticks twice and drops the last 20 ms.
     */
    private fun runFor(ms: Long, vararg actors: ArenaActor) {
        repeat((ms / 50).toInt()) {
            time += 50
            // The clock is raised before the actors tick, so a callback fired in the first tick
            // sees 50.
            actors.forEach { it.tick(50) }
        }
    }

    @Test
    fun scriptRunsItsQueueInOrderAndFinishesOnce() {
        val actor = newActor("cow")
        val script = object : ScriptArenaActor("queue") {
            override fun onStart() {
                super.onStart()
                addCommand(SingleAnimationCommand("walk/default"))
                addCallback { log.add("clip played at $time") }
                addDelay(500)
                addCallback { log.add("waited until $time") }
                // The nested script queues its own callback when it starts; the trailing lambda
                // runs when it completes, which puts "sub-script finished" after "sub-script" and
                // before "last".
                addScript(object : Script() {
                    override fun onStart() {
                        addCallback { log.add("sub-script") }
                    }
                }) { log.add("sub-script finished") }
                addCallback { log.add("last") }
            }
        }
        var finishedCount = 0
        // Counting the firings lets the test prove the event fires exactly once, even though ticks
        // go on after the queue is empty.
        script.finishedEvent.add { finishedCount++ }
        actor.runScript(script)
        runFor(3000, actor)

        // The queue starts at the first tick (50 ms); the clip lasts 1 s (the stand-in's default),
        // then the 500 ms delay.
        assertEquals(
            listOf("clip played at 1050", "waited until 1550", "sub-script", "sub-script finished", "last"),
            log
        )
        assertEquals(1, finishedCount)
        // A script that finishes normally must not be marked as cancelled.
        assertTrue(script.isFinished() && !script.isCancelled)
    }

    @Test
    fun interactionHoldsBothActorsAtTheBarrierUntilBothReachIt() {
        val a = newActor("grandpa")
        val b = newActor("grandma")
        val scriptA = object : ScriptArenaActor("a") {}
        val scriptB = object : ScriptArenaActor("b") {}
        // With StartMode.BOTH, runFirst and runSecond each plan one script; the 200 ms and 1000 ms
        // delays make a arrive well before b.
        val scene = object : Interaction(scriptA, scriptB, StartMode.BOTH) {
            private fun plan(s: ScriptArenaActor, delay: Long) {
                s.addDelay(delay)
                s.addCallback { log.add("${s.id} at barrier $time") }
                s.addCommand(BarrierCommand())
                s.addCallback {
                    log.add("${s.id} released $time")
                    // Each script calls extractAI after logging its release, and the test then
                    // expects both scripts to report finished.
                    s.extractAI()
                }
            }

            override fun runFirst(actor: ScriptArenaActor) = plan(actor, 200)
            override fun runSecond(actor: ScriptArenaActor) = plan(actor, 1000)
        }
        a.runScript(scriptA)
        b.runScript(scriptB)
        scene.start()
        runFor(2000, a, b)

        // The delays start at the first tick (50 ms).
        assertEquals("a at barrier 250", log[0])
        // b's 1000 ms delay, begun at 50, ends at 1050; both releases land one tick later at 1100,
        // and the set comparison ignores which release is logged first.
        assertEquals("b at barrier 1050", log[1])
        // Neither passes before the second one has arrived; both are released at once.
        assertEquals(setOf("a released 1100", "b released 1100"), log.drop(2).toSet())
        assertTrue(scriptA.isFinished() && scriptB.isFinished())
    }
}
