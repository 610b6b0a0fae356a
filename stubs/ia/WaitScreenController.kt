/*
 * Stand-in for the engine's wait screen: a display object shown on the stage while the window
 * preloads, with the location label it shows once the location is known.
 */
package ia

import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.GlRenderer

class WaitScreenController(val renderer: GlRenderer) {
    var name: String = "WaitScreenController"
    val waitView = WaitScreen()
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    class WaitScreen : DisplayObjectContainer() {
        var viewHeight = 0
            private set
        var locationView: LocationView? = null

        /** Lays the screen out for the window's height. */
        fun setLandscapeContext(height: Int) {
            viewHeight = height
        }

        fun createLocationView(): LocationView = LocationView()
    }

    class LocationView {
        var locationId: String? = null
            private set

        fun setLocationId(id: String?) {
            locationId = id
        }
    }
}
