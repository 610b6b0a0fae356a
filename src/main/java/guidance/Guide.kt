/*
 * One guide: a one-time dialog or banner that a guide controller runs as a task. onStart shows it.
 * A persistent guide stays the controller's current task until it calls finish() or the window
 * stops it (onStop, then the task ends); any other guide is done as soon as it has been shown.
 */
package guidance

import app.window2.AppWindow
import guide.GuideController
import rs.core.task.BackgroundTask

abstract class Guide(val controller: GuideController) : BackgroundTask() {
    var persistent = false

    val appWindow: AppWindow
        get() = controller.appWindow

    protected abstract fun onStart()

    /** The window stops while the guide runs: it takes its dialog or banner away. */
    protected open fun onStop() {
    }

    override fun doStart() {
        onStart()
        if (!persistent) done()
    }

    fun finish() = done()

    fun stop() {
        if (isFinished) return
        onStop()
        cancel()
    }
}
