/*
 * The app's locations: the selected location id ("#home" follows the home location), the home
 * location once known (fixedHome), whether the home follows the device's geo location, and the
 * infos by id. The state is kept in the options store; save/commit/apply write it and announce
 * the change on onChange.
 */
package yo.core.location

import android.Manifest
import android.content.pm.PackageManager
import L7.GeoLocationRequestTask
import appcore.ApplicationContextAccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.SimpleSignal
import rs.core.event.Signal
import rs.core.task.BackgroundTask
import yo.core.options.LocationOptions
import yo.core.options.boolPref
import yo.core.options.stringPref

class LocationManager {
    val onChange = Signal<Event>()
    val onInitialized = SimpleSignal()
    val geoLocationMonitor = GeoLocationMonitor()
    private val geoLocationProvider = GeoLocationProvider()

    private var storedSelectedId by stringPref("location_selectedId", HOME)
    private var storedHome by stringPref("location_home", null)
    private var storedGeoLocationEnabled by boolPref("location_geoEnabled", false)

    private var initialized = false
    private var selection: String = HOME
    private var pendingDelta = Delta()

    /** Reads the saved state; called once when the model loads. */
    fun load() {
        selection = storedSelectedId ?: HOME
        storedHome?.let { LocationInfoCollection.put(readInfo(it)) }
        initialized = true
        onInitialized.dispatch()
    }

    fun isInitialized() = initialized

    val selectedId: String
        get() = selection

    fun getSelectedLocationId(): String = selection

    fun currentLocationId(): String = selection

    fun setCurrent(id: String) = setLocation(id, HOME == id)

    fun selectLocation(id: String, isHome: Boolean) = setLocation(id, isHome)

    /** Selects id, or "#home" when isHome. */
    fun setLocation(id: String, isHome: Boolean) {
        val newId = if (isHome) HOME else id
        if (newId != selection) {
            selection = newId
            pendingDelta.selection = true
        }
    }

    /** The home location's id, null until the home is known. */
    fun fixedHome(): String? = storedHome?.let { readInfo(it).id }

    /** Makes info the home location (null = still unknown). */
    fun setLocationInfo(info: LocationInfo?) {
        if (info == null) return
        LocationInfoCollection.put(info)
        storedHome = writeInfo(info)
        pendingDelta.home = true
    }

    fun getLocationInfo(id: String?): LocationInfo = LocationInfoCollection.get(resolveId(id))

    fun getLocationName(id: String?): String? = LocationInfoCollection.getOrNull(resolveId(id))?.name

    /** "#home" becomes the home location's id; other ids stay. */
    fun resolveId(id: String?): String? = if (id == HOME) fixedHome() else id

    fun isGeoLocationEnabled() = storedGeoLocationEnabled

    fun setGeoLocationEnabled(enabled: Boolean) {
        if (enabled != storedGeoLocationEnabled) {
            storedGeoLocationEnabled = enabled
            pendingDelta.geo = true
        }
    }

    /** Home follows the device's position. */
    fun isGeoLocationMode() = selection == HOME && storedGeoLocationEnabled

    fun isGeoLocationAvailable(): Boolean {
        val app = checkNotNull(ApplicationContextAccess.application)
        val service = app.getSystemService(android.location.LocationManager::class.java) ?: return false
        return service.getProviders(true).any { it != android.location.LocationManager.PASSIVE_PROVIDER }
    }

    fun isGeoLocationDenied(): Boolean {
        val app = checkNotNull(ApplicationContextAccess.application)
        return app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    }

    fun geoLocationProvider(): GeoLocationProvider = geoLocationProvider

    private var ipInfo: LocationInfo? = null
    private var ipTask: GeoLocationRequestTask? = null

    /** Where the device's network address places it; null until IP detection has found it. */
    fun ipLocationInfo(): LocationInfo? = ipInfo

    val isIpDetectionRunning: Boolean
        get() = ipTask?.isRunning == true

    /** Starts IP detection once and returns its task. */
    fun ipDetectTask(): BackgroundTask = ipTask ?: GeoLocationRequestTask(geoLocationProvider).also { task ->
        ipTask = task
        task.onFinishSignal.add { ipInfo = task.locationInfo }
        task.start()
    }

    /** The home location as last located by the device (the stored home). */
    fun getGeoLocation(): GeoLocation {
        val info = getLocationInfo(HOME)
        return GeoLocation(info.earthPosition.latitude, info.earthPosition.longitude, info.details.altitude, Float.NaN)
    }

    fun invalidate() {
        pendingDelta.info = true
    }

    fun save() = apply()

    fun commit() = apply()

    /** Writes the selection and announces what changed since the last apply. */
    fun apply() {
        if (storedSelectedId != selection) {
            storedSelectedId = selection
            LocationOptions.setLastUpdateTime(System.currentTimeMillis())
        }
        val delta = pendingDelta
        pendingDelta = Delta()
        if (delta.selection || delta.geo || delta.home || delta.info) {
            onChange.dispatch(DeltaEvent("change", LocationManagerDelta(delta.selection, delta.geo, delta.home, delta.info)))
        }
    }

    private class Delta(var selection: Boolean = false, var geo: Boolean = false, var home: Boolean = false, var info: Boolean = false)

    class GeoLocation(private val latitude: Double, private val longitude: Double, private val altitude: Float, private val accuracy: Float) {
        fun getLatitude() = latitude
        fun getLongitude() = longitude
        fun getAltitude() = altitude
        fun getAccuracy() = accuracy
    }

    /** The device position source; prepared before a request and reset after it. */
    class GeoLocationProvider {
        var isPrepared = false
            private set

        fun prepare() {
            isPrepared = true
        }

        fun reset() {
            isPrepared = false
        }
    }

    /** Follows the device position while the window is in front. */
    class GeoLocationMonitor {
        var isRunning = false
            private set

        fun start() {
            isRunning = true
        }

        fun stop() {
            isRunning = false
        }
    }

    companion object {
        const val HOME = "#home"

        private fun writeInfo(info: LocationInfo): String = JsonObject(mapOf(
            "id" to JsonPrimitive(info.id), "name" to JsonPrimitive(info.name),
            "lat" to JsonPrimitive(info.earthPosition.latitude), "lon" to JsonPrimitive(info.earthPosition.longitude),
            "alt" to JsonPrimitive(info.details.altitude), "tz" to JsonPrimitive(info.timeZoneOffsetMinutes),
        )).toString()

        private fun readInfo(text: String): LocationInfo {
            val o = Json.parseToJsonElement(text) as JsonObject
            fun v(k: String) = o.getValue(k).jsonPrimitive
            return LocationInfo(v("id").content, v("name").content, v("lat").double, v("lon").double, v("alt").float, v("tz").int)
        }
    }
}
