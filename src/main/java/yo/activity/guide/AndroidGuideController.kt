/*
 * The Android window's guide runner: starts one guide task at a time and keeps it as the current
 * task until it finishes.
 */
package yo.activity.guide

import app.window.AndroidWindow
import guide.GuideController
import rs.core.task.BackgroundTask

class AndroidGuideController(val appWindow: AndroidWindow) : GuideController {
    override var currentTask: BackgroundTask? = null
        private set

    fun startTask(task: BackgroundTask) {
        currentTask = task
        task.onFinishSignal.once { if (currentTask === task) currentTask = null }
        task.start()
    }
}
