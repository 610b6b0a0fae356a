/*
 * The weather of one location: the current weather and the hourly forecast, each downloaded from
 * the weather server (ServerOptions.getWeatherServerUrl()) for the location's coordinates, plus
 * what follows from the place and the time alone: the season and the sun's elevation. A loaded
 * location downloads what it has never had.
 */
package yo.lib.mp.model.weather

import astro.SunCalculator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.Signal
import rs.core.json.JsonDownloadTask
import rs.core.task.BackgroundTask
import rs.core.task.TimeoutTask
import time.ClockUtils
import yo.core.location.LocationInfo
import yo.core.options.ServerOptions

class LocationWeather(val location: LocationInfo) {
    val current = Current()
    val forecast = Forecast()

    private val query: String
        get() = "lat=${location.earthPosition.latitude}&lon=${location.earthPosition.longitude}"

    /** The current weather; record is null until a download. onChange fires once a document is read. */
    inner class Current {
        val onChange = Signal<Any?>()
        var record: WeatherRecord? = null
            private set
        var observationTime = 0L
            private set
        var lastDownloadTime = 0L
            private set

        val url: String
            get() = ServerOptions.getWeatherServerUrl() + "/current?" + query

        fun createDownloadTask(isManual: Boolean, timeoutMs: Long, isBackground: Boolean): BackgroundTask =
            createDownload(url, timeoutMs) { readJson(it) }

        fun readJson(json: JsonObject) {
            record = WeatherRecord.readJson(json.getValue("weather").jsonObject)
            observationTime = parseTime(json.getValue("observationTime").jsonObject.getValue("value").jsonPrimitive.content)
            lastDownloadTime = parseTime(json.getValue("downloadTime").jsonPrimitive.content)
            onChange.dispatch()
        }
    }

    /** The forecast intervals, oldest first. */
    inner class Forecast {
        var intervals: List<Interval> = emptyList()
            private set
        var lastDownloadTime = 0L
            private set

        val url: String
            get() = ServerOptions.getWeatherServerUrl() + "/forecast?" + query

        fun createDownloadTask(isManual: Boolean, timeoutMs: Long, isBackground: Boolean): BackgroundTask =
            createDownload(url, timeoutMs) { readJson(it) }

        fun readJson(json: JsonObject) {
            intervals = json.getValue("intervals").jsonObject.getValue("interval").jsonArray.map {
                val o = it.jsonObject
                Interval(
                    parseTime(o.getValue("start").jsonPrimitive.content),
                    parseTime(o.getValue("finish").jsonPrimitive.content),
                    WeatherRecord.readJson(o.getValue("weather").jsonObject),
                )
            }
            lastDownloadTime = parseTime(json.getValue("downloadTime").jsonPrimitive.content)
        }

        /** The forecast for timeMs, null outside the intervals. */
        fun find(timeMs: Long): WeatherRecord? = intervals.firstOrNull { timeMs >= it.start && timeMs < it.finish }?.record
    }

    /** Downloads what the location has never had (the window's entrance rule refreshes only what it has). */
    fun requestMissingDownloads() {
        if (ClockUtils.isUnset(current.lastDownloadTime)) current.createDownloadTask(false, 300000L, false).start()
        if (ClockUtils.isUnset(forecast.lastDownloadTime)) forecast.createDownloadTask(false, 300000L, false).start()
    }

    /** Downloads url and reads the document once it has come, within timeoutMs. */
    private fun createDownload(url: String, timeoutMs: Long, read: (JsonObject) -> Unit): BackgroundTask {
        val download = JsonDownloadTask(url)
        download.onFinishSignal.add { if (download.isSuccess) read(download.json as JsonObject) }
        return TimeoutTask(timeoutMs, download)
    }

    class Interval(val start: Long, val finish: Long, val record: WeatherRecord)

    /** "winter", "spring", "summer" or "autumn" at the location, by month and hemisphere. */
    fun season(timeMs: Long): String {
        val month = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = timeMs }.get(Calendar.MONTH)
        val north = arrayOf("winter", "spring", "summer", "autumn")[(month + 1) % 12 / 3]
        if (location.earthPosition.latitude >= 0) return north
        return mapOf("winter" to "summer", "summer" to "winter", "spring" to "autumn", "autumn" to "spring").getValue(north)
    }

    /** The sun's elevation above the horizon in degrees at timeMs. */
    fun sunElevation(timeMs: Long): Double =
        SunCalculator().apply { setTime(timeMs) }.getSunPosition(location.earthPosition).elevation

    companion object {
        fun parseTime(text: String): Long =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!.time
    }
}
