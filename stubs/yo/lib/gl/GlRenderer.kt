/*
 * Stand-in for the engine's GL renderer: bound to an Android context, named, with a hook for
 * surface creation. Nothing is drawn.
 */
package yo.lib.gl

import android.content.Context

open class GlRenderer(val context: Context) {
    var name: String = "gl"

    /** Called when the GL surface is created; the stand-in has no surface and calls it from onSurfaceCreated. */
    protected open fun doGlSurfaceCreated() {
    }

    fun onSurfaceCreated() {
        doGlSurfaceCreated()
    }
}
