/*
 * Stand-in for the engine's GL renderer: bound to an Android context, named, with a hook for
 * surface creation. Its GL thread is the main thread's: post and queueAction run there on its next
 * turn. Nothing is drawn, but it has a renderer's frame loop: between resume() and pause() (the
 * surface's own resume and pause) or dispose(), a frame runs every FRAME_MS on the GL thread and
 * ticker.onTick hears the time (ms) since the last one.
 */
package yo.lib.gl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.core.event.Signal

open class GlRenderer(val context: Context) {
    var name: String = "gl"
    private val handler = Handler(Looper.getMainLooper())

    class Ticker {
        val onTick = Signal<Long>()
    }

    val ticker = Ticker()
    var isRunning = false
        private set
    private var disposed = false
    private var lastFrameTime = 0L
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val delta = now - lastFrameTime
            lastFrameTime = now
            ticker.onTick.dispatch(delta)
            if (isRunning) handler.postDelayed(this, FRAME_MS)
        }
    }

    /** Called when the GL surface is created; the stand-in has no surface and calls it from onSurfaceCreated. */
    protected open fun doGlSurfaceCreated() {
    }

    fun onSurfaceCreated() {
        doGlSurfaceCreated()
    }

    fun post(action: Runnable) {
        handler.post(action)
    }

    fun queueAction(action: Runnable) = post(action)

    /** Starts the frames (posted with a delay, so a looper idling at a fixed time runs none). */
    fun resume() {
        if (isRunning || disposed) return
        isRunning = true
        lastFrameTime = SystemClock.uptimeMillis()
        handler.postDelayed(frame, FRAME_MS)
    }

    fun pause() {
        isRunning = false
        handler.removeCallbacks(frame)
    }

    fun dispose() {
        pause()
        disposed = true
        ticker.onTick.removeAll()
    }

    companion object {
        const val FRAME_MS = 16L
    }
}
