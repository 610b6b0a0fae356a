package yo.lib.mp.model

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until done() holds (tasks finish on the main thread), at most 10 s. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
