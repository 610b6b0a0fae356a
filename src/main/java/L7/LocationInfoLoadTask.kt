/*
 * Loads the info of the requested location: a location the app already knows (by name or id)
 * answers at once; others go to the location lookup (stand-in for the location server).
 */
package L7

import rs.core.RsError
import rs.core.task.BackgroundTask
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoCollection
import yo.core.location.LocationUtils

class LocationInfoLoadTask(val request: LocationInfoRequest) : BackgroundTask() {
    var locationInfo: LocationInfo? = null
        private set

    override fun doStart() {
        val info = LocationUtils.find(request.name) ?: LocationLookup.findByName(request.name)
        if (info == null) {
            errorFinish(RsError("notFound", "location not found, name=${request.name}"))
            return
        }
        LocationInfoCollection.put(info)
        locationInfo = info
        done()
    }
}
