/*
 * One user weather report to send: the weather type, how long it is kept, when it was made and
 * where (latitude, longitude, altitude, and the fix accuracy, NaN when unknown). It travels to
 * SyviDexWorker as WorkManager input data, and is posted as the map of these fields.
 */
package yo.host.worker

import androidx.work.Data

class SyviDexRequest {
    private var weatherTypeId = ""
    private var keepMs = 0L
    private var time = 0L
    private var latitude = 0.0
    private var longitude = 0.0
    private var altitude = 0f
    private var accuracy = Float.NaN

    fun setWeatherTypeId(id: String) {
        weatherTypeId = id
    }

    fun setKeepMs(ms: Long) {
        keepMs = ms
    }

    fun setTime(time: Long) {
        this.time = time
    }

    fun setLatitude(value: Double) {
        latitude = value
    }

    fun setLongitude(value: Double) {
        longitude = value
    }

    fun setAltitude(value: Float) {
        altitude = value
    }

    fun setAccuracy(value: Float) {
        accuracy = value
    }

    fun toFields(): Map<String, Any> = linkedMapOf(
        "weatherTypeId" to weatherTypeId, "keepMs" to keepMs, "time" to time,
        "latitude" to latitude, "longitude" to longitude, "altitude" to altitude, "accuracy" to accuracy,
    )

    companion object {
        /** The fields of a request that went into WorkManager input data with Data(toFields()). */
        fun fields(data: Data): Map<String, Any> = SyviDexRequest().apply {
            weatherTypeId = data.getString("weatherTypeId") ?: ""
            keepMs = data.getLong("keepMs", 0L)
            time = data.getLong("time", 0L)
            latitude = data.getDouble("latitude", 0.0)
            longitude = data.getDouble("longitude", 0.0)
            altitude = data.getFloat("altitude", 0f)
            accuracy = data.getFloat("accuracy", Float.NaN)
        }.toFields()
    }
}
