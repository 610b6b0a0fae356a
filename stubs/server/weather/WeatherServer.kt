/*
 * Stand-in for the weather server: a small HTTP server on 127.0.0.1 that answers
 *   GET /current?lat=<deg>&lon=<deg>   the current weather document of that place,
 *   GET /forecast?lat=<deg>&lon=<deg>  hourly forecast intervals for the next two days,
 * in the JSON form the app's weather model parses. The weather is computed from the place and the
 * time (season by latitude and day of year, day/night by solar hour, clouds and wind from a smooth
 * function of place and hour), so each place and hour has its own weather.
 * Standalone: mvn -q compile exec:java -Dexec.mainClass=server.weather.WeatherServer -Dexec.args=8090
 */
package server.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

object WeatherServer {
    private const val HOUR_MS = 3600000L

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8090)
        println("weather server on http://127.0.0.1:${server.address.port}/")
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port); stop() the result when done. */
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/current") { handle(it) { lat, lon, now -> currentDocument(lat, lon, now) } }
        server.createContext("/forecast") { handle(it) { lat, lon, now -> forecastDocument(lat, lon, now) } }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange, document: (Double, Double, Long) -> String) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').mapNotNull {
            val parts = it.split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
        val lat = query["lat"]?.toDoubleOrNull()
        val lon = query["lon"]?.toDoubleOrNull()
        val (status, body) = if (lat == null || lon == null || abs(lat) > 90 || abs(lon) > 180) {
            400 to """{"error":"lat and lon are required"}"""
        } else {
            200 to document(lat, lon, System.currentTimeMillis())
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun currentDocument(lat: Double, lon: Double, now: Long): String {
        val observed = now / HOUR_MS * HOUR_MS
        return """{"downloadTime":"${time(now)}","observationTime":{"value":"${time(observed)}"},""" +
            """"updateTime":{"value":"${time(observed)}"},"weather":${weather(lat, lon, observed)}}"""
    }

    fun forecastDocument(lat: Double, lon: Double, now: Long): String {
        val first = now / HOUR_MS * HOUR_MS + HOUR_MS
        val count = 48
        val intervals = (0 until count).joinToString(",") { i ->
            val start = first + i * HOUR_MS
            """{"start":"${time(start)}","finish":"${time(start + HOUR_MS)}","weather":${weather(lat, lon, start)}}"""
        }
        return """{"downloadTime":"${time(now)}","updateTime":{"value":"${time(now)}"},""" +
            """"lastUpdateTime":{"value":"${time(first - HOUR_MS)}"},"nextUpdateTime":{"value":"${time(first + 2 * HOUR_MS)}"},""" +
            """"intervals":{"finish":"${time(first + count * HOUR_MS)}","interval":[$intervals]}}"""
    }

    /** The weather of a place at a time. */
    private fun weather(lat: Double, lon: Double, timeMs: Long): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = timeMs }
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        val solarHour = ((calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0 + lon / 15.0) % 24 + 24) % 24
        // Summer peaks around day 200 in the north and day 15 in the south.
        val seasonal = cos(2 * PI * (dayOfYear - 200) / 365.0) * (if (lat >= 0) 1 else -1)
        val daily = -cos(2 * PI * (solarHour - 3) / 24.0)
        val hourIndex = timeMs / HOUR_MS
        val wave = sin(lat * 0.7 + lon * 0.3 + hourIndex / 5.0)
        val clouds = when {
            wave > 0.6 -> "overcast"
            wave > 0.2 -> "mostly_cloudy"
            wave > -0.3 -> "partly_cloudy"
            else -> "clear"
        }
        val temperature = 27 - 0.45 * abs(lat) + 12 * seasonal * (abs(lat) / 90 + 0.2) + 4 * daily - 2 * wave
        val precipitation = when {
            wave <= 0.75 -> "no"
            temperature < 0.5 -> "snow"
            else -> "rain"
        }
        val windSpeed = 2 + 6 * abs(sin(lon * 0.5 + hourIndex / 7.0))
        val windDirection = ((lon * 3 + hourIndex * 5) % 360 + 360) % 360
        return """{"temperature":{"value":${round1(temperature)}},"sky":{"clouds":{"value":"$clouds"}},""" +
            """"wind":{"speed":{"value":${round1(windSpeed)}},"direction":{"value":${windDirection.roundToInt()}}},""" +
            """"precipitation":{"mode":"$precipitation"}}"""
    }

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    private fun time(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
