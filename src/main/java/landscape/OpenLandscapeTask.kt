/*
 * Opens a landscape in a landscape host: it loads the landscape through the landscape loader with
 * the host's context and, once loaded, replaces the shown one (disposing it). A failed load keeps
 * the shown landscape.
 */
package landscape

import gl.GlView
import o9.LandscapeLoaderFactory
import rs.core.task.BackgroundTask

class OpenLandscapeTask(val host: GlView.LandscapeHost, val landscapeId: String) : BackgroundTask() {
    override fun doStart() {
        val load = LandscapeLoaderFactory.create(checkNotNull(host.context), landscapeId)
        load.onFinishSignal.add {
            if (isCancelled || isFinished) return@add
            val error = load.error
            if (error != null) {
                errorFinish(error)
                return@add
            }
            host.landscape.dispose()
            host.landscape = load.landscape
            done()
        }
        load.start()
    }
}
