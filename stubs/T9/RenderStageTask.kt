/*
 * Stand-in for the engine's render-stage step of a task queue: marks the stage's resources as
 * uploaded; nothing is drawn.
 */
package T9

import j6.TaskQueue
import rs.core.task.BackgroundTask

class RenderStageTask(val queue: TaskQueue, val resourceLoader: Any?) : BackgroundTask() {
    override fun doStart() {
        done()
    }
}
