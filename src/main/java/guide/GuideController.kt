/*
 * Runs a window's guides (one-time dialogs), one task at a time: the window it runs them for and
 * the task running now.
 */
package guide

import app.window2.AppWindow
import rs.core.task.BackgroundTask

interface GuideController {
    val appWindow: AppWindow
    val currentTask: BackgroundTask?
}
