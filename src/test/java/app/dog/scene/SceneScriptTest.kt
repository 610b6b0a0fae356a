/*
 * Drives scene scripts on one arena actor by hand: runFor moves a shared clock in 50 ms steps and
 * passes each step to the actor's tick, so the tests can assert the simulated time at which script
 * callbacks fire. The first test follows a scene through its enter, idle, exit and init hooks. The
 * second shows that a persistent scene outlives requestNext. The third shows that an ActionWrap
 * passes its mask and gait to the script its target creates. Each test records what happened in
 * the shared log list and checks it after the ticks.
 */
package app.dog.scene

import app.actor.ActionWrap
import app.script.Script
import appcontext.ResourceLoader
import arena.command.SingleAnimationCommand
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.Landscape
import arena.script.ScriptArenaActor
import arena.script.ScriptTarget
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
class SceneScriptTest {
    private val arena = Arena().apply {
        attach(Landscape(LandscapeContext(NavGraph(Navigation(), 0), ResourceLoader("test"))))
    }
    private val actor = ArenaActor(arena).apply {
        name = "dog"
        spineObject.setSkeleton("dog.skel")
        SpineLoader.load(spineObject)
    }
    private var time = 0L
    private val log = ArrayList<String>()

    /**
     * Integer division drops any remainder, so runFor(120) runs two ticks and advances 100 ms;
     * time and the actor stay in step because both move by the same 50 each round.
     */
    private fun runFor(ms: Long) {
        repeat((ms / 50).toInt()) {
            time += 50
            actor.tick(50)
        }
    }

    @Test
    fun scenePlaysItsStepsThenItsExitAndEnds() {
        val scene = object : SceneScript("scene") {
            var idles = 0

            override fun onEnter() {
                addCommand(SingleAnimationCommand("scene/start"))
            }

            override fun onIdle() {
                idles++
                log.add("idle at $time")
                // The first idle queues another blended idle clip. The second idle asks to finish,
                // and the exit step still runs before the scene ends, which is why "exit at 2100"
                // comes after the second idle.
                if (idles == 2) requestFinish() else addPlayBlended("scene/idle")
            }

            override fun onExit() {
                addCallback { log.add("exit at $time") }
            }

            override fun onInit() {
                log.add("ended, cancelled=$cancelled")
            }
        }
        actor.runScript(scene)
        runFor(5000)

        // Each clip lasts 1 s (the stand-in's default): start, one idle clip, then the exit step.
        assertEquals(listOf("idle at 1050", "idle at 2050", "exit at 2100", "ended, cancelled=false"), log)
        assertTrue(scene.isFinished())
    }

    @Test
    fun persistentSceneIgnoresNextRequestUntilItFinishesItself() {
        val scene = object : SceneScript() {
            override fun onIdle() {
                if (time >= 1000) requestFinish()
            }
        }
        // With persistence set, the requestNext at 200 ms must not stop the scene. Only its own
        // requestFinish, once time reaches 1000, ends it, which the checks at 700 ms and 1700 ms
        // bear out.
        scene.setPersistent(true)
        actor.runScript(scene)
        runFor(200)
        scene.requestNext()
        runFor(500)
        assertTrue(scene.isRunning)
        runFor(1000)
        assertTrue(scene.isFinished())
    }

    @Test
    fun actionWrapRunsTheTargetScriptWithItsMaskAndEndsWithIt() {
        val inner = object : ScriptArenaActor("target") {
            override fun onStart() {
                super.onStart()
                log.add("mask $actionMask, gait ${arenaActor.gaitName}")
                addDelay(300)
            }
        }
        val target = object : ScriptTarget() {
            override fun createScript(): Script = inner
        }
        val wrap = ActionWrap(target).apply {
            // The inner script logs these two values in onStart, so the assertion below shows they
            // reach the script the target creates.
            setActionMask(5)
            setGait("run")
        }
        actor.runScript(wrap)
        runFor(1000)
        assertEquals(listOf("mask 5, gait run"), log)
        assertTrue(inner.isFinished() && wrap.isFinished())
    }
}
