/*
 * GL renderer bound to a window's app context; surface creation does nothing.
 */
package app.render

import app.window.AndroidWindow
import yo.lib.gl.GlRenderer

class SurfaceRenderer(win: AndroidWindow) : GlRenderer(win.appContext) {

    override fun doGlSurfaceCreated() {
    }
}
