/*
 * Checks that DebugWeatherUtil moves the times in WeatherServer documents, made for a fixed past
 * moment, so that they read as fresh. The current document moves by the age of its observation.
 * The forecast moves to start today at a given local hour. The time helper walks a key path
 * through nested JSON objects and parses the last value as a GMT time in milliseconds.
 */
package yo.lib.mp.model.debug

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import server.weather.WeatherServer
import time.ClockUtils

class DebugWeatherUtilTest {
    /**
     * A fixed moment far in the past, so every shift the tests measure is large and positive.
     */
    private val old = ClockUtils.parseGmt("2020-03-01T10:20:00Z")

    private fun JsonObject.time(vararg path: String): Long {
        var o = this
        // Every key but the last selects a nested object, and a missing key throws from getValue.
        for (key in path.dropLast(1)) o = o.getValue(key).jsonObject
        return ClockUtils.parseGmt(o.getValue(path.last()).jsonPrimitive.content)
    }

    @Test
    fun currentDocumentIsShiftedByItsObservationAge() {
        val json = Json.parseToJsonElement(WeatherServer.currentDocument(55.0, 37.0, old)).jsonObject
        // Truncating keeps the shift exact; for example, 1700000000123 ms becomes 1700000000000
        // ms.
        val now = System.currentTimeMillis() / 1000 * 1000 // the documents keep whole seconds
        // The shift is the observation's age, and downloadTime and updateTime must each move by
        // exactly that amount.
        val shift = now - json.time("observationTime", "value")
        val out = DebugWeatherUtil.adjustCurrentDomStartTime(json, now)
        assertEquals(json.time("downloadTime") + shift, out.time("downloadTime"))
        assertEquals(json.time("updateTime", "value") + shift, out.time("updateTime", "value"))
    }

    @Test
    fun forecastStartsTodayAtTheLocalHour() {
        val json = Json.parseToJsonElement(WeatherServer.forecastDocument(55.0, 37.0, old)).jsonObject
        val out = DebugWeatherUtil.adjustForecastDomStartTime(json, 6f)
        val intervals = out.getValue("intervals").jsonObject.getValue("interval").jsonArray
        val first = ClockUtils.parseGmt(intervals[0].jsonObject.getValue("start").jsonPrimitive.content)
        // If the day of today's local 6:00 lies d days after the day of old, then every forecast
        // time moves by d days minus 6 h.
        val shift = ClockUtils.truncateToDay(ClockUtils.timeAtLocalHour(6f)) - ClockUtils.truncateToDay(old) - 6 * 3600000L
        assertEquals(json.time("intervals", "finish") + shift, out.time("intervals", "finish"))
        // The first interval began at 11:00 on its day; it now begins on the day of the local hour, 6 h earlier.
        assertEquals(ClockUtils.truncateToDay(ClockUtils.timeAtLocalHour(6f)) + 5 * 3600000L, first)
        assertEquals(json.time("nextUpdateTime", "value") + shift, out.time("nextUpdateTime", "value"))
        // The adjusted document must still hold all 48 intervals.
        assertEquals(48, intervals.size)
    }
}
