/*
 * Switches a window's location: requests the location in the window model and finishes once it
 * is selected.
 */
package app.window2

import gl.GlView
import rs.core.task.BackgroundTask

class SelectLocationTask(val location: WindowModel.Location, val landscapeHost: GlView.LandscapeHost, val locationId: String) : BackgroundTask() {
    override fun doStart() {
        location.requestLocation(locationId) { if (!isFinished) done() }
    }
}
