/*
 * Holds a stage's task queue until the window's preload is done.
 */
package app.window2

import rs.core.task.BackgroundTask

class WindowWaitTask(private val window: AppWindow) : BackgroundTask() {
    override fun doStart() {
        if (window.preloaded) done() else window.onPreloadDone.once { if (!isFinished) done() }
    }
}
