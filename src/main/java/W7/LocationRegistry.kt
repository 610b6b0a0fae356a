/*
 * Where the app looks up the location it currently shows: the location manager's selected
 * location ("#home" stays "#home").
 */
package W7

import yo.lib.mp.model.YoModel

class LocationRegistry private constructor() {
    fun context(): Context = Context

    object Context {
        fun location(): Location = Location
    }

    object Location {
        fun locationId(): String = YoModel.locationManager.selectedId
    }

    companion object {
        val instance = LocationRegistry()
    }
}
