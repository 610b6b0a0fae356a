/*
 * The weather of a place on one day, as the share text reads it. The day is the window's moment:
 * the current one when it is live, else the day of its date (today, tomorrow or another day), with
 * the day's start and end in the place's local time. The service holds the weather for that day:
 * ready once a record is known (the current weather, or the forecast at midday), with its
 * temperature and whether it is wet (rain or snow).
 */
package O7

import app.window2.WindowModel
import time.ClockUtils
import yo.core.location.LocationInfo
import yo.lib.mp.model.weather.LocationWeather
import yo.lib.mp.model.weather.WeatherRecord

class WeatherState(val location: Location, val day: Day, val service: Service) {
    class Location(val info: LocationInfo, weather: LocationWeather) {
        val place = Place(info, weather)

        fun displayName(): DisplayName = DisplayName(info.name)
    }

    class DisplayName(private val text: String) {
        fun text(): String = text
    }

    class Place(info: LocationInfo, weather: LocationWeather) {
        val timezone = TimeZone(info.timeZoneOffsetMinutes * 60000L, weather)
    }

    class TimeZone(private val offsetMs: Long, private val weather: LocationWeather) {
        fun info(): TimeZoneInfo = TimeZoneInfo(offsetMs, weather)
    }

    /** Daytime means the sun above the horizon at the place. */
    class TimeZoneInfo(private val offsetMs: Long, private val weather: LocationWeather) {
        fun isDaytime(localTime: Long): Boolean = weather.sunElevation(localTime - offsetMs) > 0
    }

    class Day(val isCurrent: Boolean, val isToday: Boolean, val isTomorrow: Boolean, val startTime: Long, val endTime: Long)

    class Service(record: WeatherRecord?) {
        val isReady = record != null
        val temperature = Temperature(record?.temperature ?: Float.NaN)
        val forecast = Forecast(Details(record?.precipitation ?: "no"))
    }

    class Temperature(private val value: Float) {
        fun isValid(): Boolean = !value.isNaN()

        fun value(): Float = value
    }

    class Forecast(val details: Details)

    class Details(val precipitation: String) {
        fun isHumid(): Boolean = precipitation == "rain" || precipitation == "snow"
    }

    companion object {
        private const val DAY_MS = 86400000L

        /** The state of the window's location for its moment; the location must be known. */
        fun create(model: WindowModel): WeatherState {
            val info = checkNotNull(model.location.info) { "no location" }
            val weather = model.location.weather
            val moment = model.momentModel.moment
            val offset = info.timeZoneOffsetMinutes * 60000L
            val today = ClockUtils.dayStart(ClockUtils.gmtNow() + offset)
            val day: Day
            val record: WeatherRecord?
            if (moment.isLive) {
                day = Day(true, true, false, today, today + DAY_MS - 1)
                record = weather.current.record
            } else {
                val start = ClockUtils.dayStart(moment.date)
                day = Day(false, start == today, start == today + DAY_MS, start, start + DAY_MS - 1)
                record = weather.forecast.find(start + DAY_MS / 2 - offset)
            }
            return WeatherState(Location(info, weather), day, Service(record))
        }
    }
}
