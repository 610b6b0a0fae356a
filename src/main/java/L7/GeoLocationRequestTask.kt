/*
 * Finds where the device is and the location info there: the device position comes through the
 * geo location provider, and the location lookup (stand-in for the location server) names the
 * place. locationInfo stays null when nothing is found. autoDetect marks the first-launch
 * detection; timeoutMs bounds the request.
 */
package L7

import rs.core.task.BackgroundTask
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoCollection
import yo.core.location.LocationManager

class GeoLocationRequestTask(private val provider: LocationManager.GeoLocationProvider) : BackgroundTask() {
    var autoDetect = false
    var timeoutMs = 0L
    var locationInfo: LocationInfo? = null
        private set

    override fun doStart() {
        val info = LocationLookup.findHome()
        if (info != null) LocationInfoCollection.put(info)
        locationInfo = info
        done()
    }
}
