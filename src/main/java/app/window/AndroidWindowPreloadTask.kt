/*
 * The Android window's preload: the first location comes from the device's geo location, and the
 * GL root is made with the window's surface renderer and shown in the window's container through
 * an AndroidGlView. The landscape itself opens through the landscape loader (o9).
 */
package app.window

import app.render.SurfaceRenderer
import app.window2.WindowModel
import app.window2.WindowPreloadTask
import gl.GlView
import rs.core.task.BackgroundTask
import yo.app.view.AndroidGlView

class AndroidWindowPreloadTask(private val win: AndroidWindow) : WindowPreloadTask(win) {
    override fun createLocationInfoTask(): BackgroundTask? = createGeoLocationRequestTask()

    override fun createLandscapeTask(landscapeId: String): GlView {
        val root = GlView(SurfaceRenderer(win), WindowModel())
        val view = AndroidGlView(win.appContext, root)
        win.stageView = view
        win.container.addView(view)
        return root
    }
}
