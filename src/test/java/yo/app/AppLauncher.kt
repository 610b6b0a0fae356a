/*
 * Starts the app as a person would: the launcher activity comes up under Robolectric, then the
 * screen's view tree is printed and drawn to target/screen.png. With -Dyo.run=<seconds> the main
 * looper then runs that long (its clock moving on) and the village's time, weather, sun and actors are printed.
 */
package yo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import app.level.VillageLandscape
import engine.Engine
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import yo.activity.MainFragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs work posted during startup before the tree is printed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("Screen of ${activity.javaClass.name}:")
        dump(root, 0)
        // Each side is at least 1 px, because a bitmap can't be created with zero width or height
        // when the root has no layout size.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The PNG is written to target/screen.png, relative to the working directory; opening the
        // stream fails if target does not exist. The quality 100 has no effect on PNG output.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        // A missing or non-numeric yo.run gives 0, which skips the run; for example, -Dyo.run=90
        // runs for 90 s.
        val seconds = System.getProperty("yo.run")?.toLongOrNull() ?: 0L
        if (seconds > 0) run(activity, seconds)
    }

    private fun run(activity: MainActivity, seconds: Long) {
        val win = (activity.supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment).win
        val end = System.currentTimeMillis() + 20000
        // Waits up to 20 s of wall time for the window to preload, idling the looper about every
        // 10 ms; on timeout it carries on anyway.
        while (!win.preloaded && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper().also { Thread.sleep(10) }
        // arena is null unless the landscape content is a VillageLandscape; when it is null, every
        // arena line below is skipped.
        val arena = (win.glView.scene.landscape.content as? VillageLandscape)?.arena
        // The range is inclusive: for 90 s it prints at 0, 30, 60 and 90 and idles 90 times, with
        // no idle after the last print.
        for (s in 0..seconds) {
            if (s % 30 == 0L || s == seconds) {
                println("${s}s: engine time ${Engine.time()} ms")
                win.glView.scene.landscapeHost.context?.let {
                    println("  context: ${it.weather?.let { w -> "${w.temperature}°C ${w.clouds} ${w.precipitation}" } ?: "no weather"}, ${it.getModel().season}, hour ${it.getModel().moment.getLocalHour()}, sun ${"%.1f".format(it.getModel().getSun().position.elevation)}°")
                }
                arena?.let { println("  chickens out: ${it.chickenFlock.chickens.count { c -> c.isVisible }}") }
                arena?.let { println("  visitors in sight: ${listOf(it.witch, it.yaga, it.santa, it.moroz, it.dragon, it.ufo).filter { v -> v.isVisible }.map { v -> v.name }}") }
                arena?.let { listOf(it.grandpa, it.grandma, it.dog, it.cat, it.cat2, it.pig, it.cow) }?.forEach {
                    println("  ${it.name}: ${it.getFirstTrackName()} at x=${it.worldX.toInt()} z=${it.worldZ.toInt()}" + if (it.isVisible) "" else " (hidden)")
                }
            }
            // idleFor moves the looper's clock on by 1 s and runs everything that falls due in
            // that second.
            if (s < seconds) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    private fun dump(view: View, depth: Int) {
        // Entry names are looked up only for views that have an id; an id without an entry name
        // gives null instead of throwing.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + " ${view.width}x${view.height}" + text)
        // Children are printed depth first, indented two spaces per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }
}
