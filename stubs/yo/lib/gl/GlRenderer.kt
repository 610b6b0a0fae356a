/*
 * Stand-in for the engine's GL renderer: bound to an Android context, named, with a hook for
 * surface creation. Its GL thread is the main thread's: post and queueAction run there on its next
 * turn. Nothing is drawn.
 */
package yo.lib.gl

import android.content.Context
import android.os.Handler
import android.os.Looper

open class GlRenderer(val context: Context) {
    var name: String = "gl"
    private val handler = Handler(Looper.getMainLooper())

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
}
