/*
 * Stand-in for the app's Android GL view: the view that shows a GL root in the window's
 * container. Its surface pauses and resumes with the window, and with it the renderer's frames; the
 * window controller holds the landscape host and the window flag; rendering can be turned off;
 * release() ends it and disposes the GL root. Instead of
 * drawing GL, it shows the stage's colour and the shown landscape's id as text.
 */
package yo.app.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import gl.GlView

class AndroidGlView(context: Context, val root: GlView) : FrameLayout(context) {
    val surfaceView = SurfaceView(context)
    val premiumController = PremiumController()
    val windowController = WindowController(root.scene.landscapeHost)
    val motionController = MotionController()
    var viewMode = 1
    var isRenderEnabled = true
        private set
    var isReleased = false
        private set

    val ui: GlView.Ui
        get() = root.ui

    init {
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setRenderEnabled(enabled: Boolean) {
        isRenderEnabled = enabled
    }

    fun release() {
        isReleased = true
        surfaceView.onPause()
        root.dispose()
    }

    /** Shows the stage while resumed: the landscape's id once one is shown, else a wait label. */
    inner class SurfaceView(context: Context) : TextView(context) {
        var isResumed = false
            private set

        init {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            text = "…"
        }

        fun onResume() {
            isResumed = true
            root.renderer.resume()
            refresh()
        }

        fun onPause() {
            isResumed = false
            root.renderer.pause()
        }

        fun refresh() {
            val host = root.scene.landscapeHost
            setBackgroundColor(Color.BLACK or root.stage().color)
            text = if (root.isReady()) host.landscape.info.id else "Loading…"
        }
    }

    class PremiumController {
        var invalidateCount = 0
            private set

        fun invalidate() {
            invalidateCount++
        }
    }

    class WindowController(val landscapeHost: GlView.LandscapeHost) {
        var windowFlag = false
    }

    class MotionController {
        var isEnabled = true
            private set

        fun setEnabled(enabled: Boolean) {
            isEnabled = enabled
        }
    }
}
