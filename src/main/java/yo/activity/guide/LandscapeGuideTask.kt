/*
 * Tells the user about a premium landscape's trial (its start or the days left) for the landscape
 * with the given id.
 */
package yo.activity.guide

import rs.core.task.BackgroundTask

class LandscapeGuideTask(val controller: AndroidGuideController, val landscapeId: String) : BackgroundTask() {
    var isTrialStart = false

    override fun doStart() {
        done()
    }
}
