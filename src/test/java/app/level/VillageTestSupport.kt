package app.level

import android.os.Looper
import app.window2.WindowModel
import arena.script.ArenaActor
import o9.LandscapeLoaderFactory
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sound.SoundManager
import yo.lib.gl.GlRenderer
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.waitUntil

/** Opens the village the way the window does (its loader, the window's context) and waits for its actors to load. */
fun openVillage(): VillageArena {
    val context = LandscapeContext(GlRenderer(RuntimeEnvironment.getApplication()), WindowModel.Location(), SoundManager())
    val task = LandscapeLoaderFactory.create(context, LandscapeManager.DEFAULT_LANDSCAPE_ID)
    task.start()
    val arena = (task.landscape.content as VillageLandscape).arena
    waitUntil { arena.grandpa.isLoaded && arena.grandma.isLoaded && arena.horse.isLoaded }
    return arena
}

/**
 * Ticks the arena in 50 ms steps until [done] holds, at most [limitMs] of arena time; returns whether it held.
 * After each step the main looper runs what the step posted to it (an actor's next routine), as between frames.
 */
fun VillageArena.runUntil(limitMs: Long = 300_000, done: () -> Boolean): Boolean {
    var t = 0L
    while (!done()) {
        if (t >= limitMs) return false
        tick(50)
        shadowOf(Looper.getMainLooper()).idle()
        t += 50
    }
    return true
}

/**
 * Dispatches [id], takes the scripts [actors] then run and plays them until none runs (at most 300 s of
 * arena time); each must have finished, not been cancelled. Returns the first actor's clips in the order
 * they played (repeats folded). [atEnd] runs as the first script ends (before its actor's routine goes on).
 */
fun VillageArena.playScene(id: String, vararg actors: ArenaActor, atEnd: () -> Unit = {}): List<String> {
    assertTrue(id, dispatchAction(id))
    tick(50)
    val scripts = actors.map { checkNotNull(it.getCurrentScript()) { "$id: no script on ${it.name}" } }
    scripts[0].finishedEvent.once { atEnd() }
    val clips = ArrayList<String>()
    // (once they have ended, the actor's clips are its routine's)
    val ended = runUntil {
        scripts.none { it.isRunning }.also { done -> if (!done) actors[0].getFirstTrackName().let { if (it.isNotEmpty() && clips.lastOrNull() != it) clips.add(it) } }
    }
    assertTrue("$id did not end: " + scripts.map { it.formatStack(">") } + " $clips", ended)
    scripts.forEach { assertTrue("$id: ${it.getName()} cancelled", it.isFinished() && !it.isCancelled) }
    return clips
}
