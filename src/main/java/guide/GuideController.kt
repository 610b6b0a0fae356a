/*
 * Runs a window's guides (one-time dialogs), one task at a time: the task running now.
 */
package guide

import rs.core.task.BackgroundTask

interface GuideController {
    val currentTask: BackgroundTask?
}
