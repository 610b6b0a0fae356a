/*
 * The window's own model: the location it shows (requested by id, resolved through the location
 * manager, with that location's weather), the moment (time and weather) and its controller, the
 * UI state, and whether the window is active.
 */
package app.window2

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.core.location.LocationDelta
import yo.core.location.LocationInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.moment.MomentModel
import yo.lib.mp.model.weather.LocationWeather

class WindowModel {
    val location = Location()
    val momentModel = MomentModel()
    val momentController = MomentController(momentModel)
    val uiState = UiState()
    var isActive = false
        private set

    fun setActive(active: Boolean) {
        isActive = active
    }

    fun dispose() {
        location.onChange.removeAll()
        momentModel.onChange.removeAll()
    }

    class Location {
        val onChange = Signal<DeltaEvent>()
        var id: String? = null
            private set
        var resolvedId: String? = null
            private set
        var info: LocationInfo? = null
            private set
        private var weatherOrNull: LocationWeather? = null
        /** The shown location's weather; throws until a location is known. */
        val weather: LocationWeather
            get() = checkNotNull(weatherOrNull) { "no location" }

        fun isGeoLocation(): Boolean = id == "#home" && YoModel.locationManager.isGeoLocationEnabled()

        /** Selects id ("#home" resolves to the home location), then calls back. */
        fun requestLocation(locationId: String, callback: () -> Unit) {
            val newResolvedId = YoModel.locationManager.resolveId(locationId)
            val newInfo = newResolvedId?.let { YoModel.locationManager.getLocationInfo(it) }
            val delta = LocationDelta(isIdChange = locationId != id, isInfoChange = newInfo !== info)
            id = locationId
            resolvedId = newResolvedId
            if (newInfo !== info) weatherOrNull = newInfo?.let { LocationWeather(it).apply { requestMissingDownloads() } }
            info = newInfo
            if (delta.isIdChange || delta.isInfoChange) onChange.dispatch(DeltaEvent("change", delta))
            callback()
        }
    }

    class UiState {
        val licenseIndicator = LicenseIndicator()
    }

    class LicenseIndicator {
        var limitedDaysCount = -1
            private set

        fun setLimitedDaysCount(count: Int) {
            limitedDaysCount = count
        }
    }
}
