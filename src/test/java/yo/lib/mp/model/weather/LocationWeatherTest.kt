/*
 * Downloads current weather and the forecast for a London location from a local WeatherServer. It
 * then checks the parsed record, the download time and the 48 forecast intervals. The server URL
 * is set through ServerOptions before the tasks are made, and finally stops the server even when
 * an assertion fails.
 */
package yo.lib.mp.model.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.weather.WeatherServer
import yo.core.location.LocationInfo
import yo.core.options.ServerOptions
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class LocationWeatherTest {
    @Test
    fun loadsCurrentAndForecastFromTheWeatherServer() {
        // Port 0 picks a free port, and the URL below is built from it.
        val server = WeatherServer.start(0)
        try {
            ServerOptions.setWeatherServerUrl("http://127.0.0.1:${server.address.port}")
            val weather = LocationWeather(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
            val current = weather.current.createDownloadTask(false, 10000L, false)
            val forecast = weather.forecast.createDownloadTask(false, 10000L, false)
            // Both tasks start before the single wait, so the two downloads run side by side.
            current.start()
            forecast.start()
            waitUntil { current.isFinished && forecast.isFinished }
            assertTrue(current.isSuccess && forecast.isSuccess)
            val record = checkNotNull(weather.current.record)
            // The range only checks that the record holds a plausible parsed temperature.
            assertTrue(record.temperature in -40f..45f)
            // A download time within the last 60 s shows that the record came from this download.
            assertTrue(System.currentTimeMillis() - weather.current.lastDownloadTime < 60000L)
            assertEquals(48, weather.forecast.intervals.size)
            // find must return an interval for a moment 3 h from now, so the forecast covers times
            // ahead of now.
            assertNotNull(weather.forecast.find(System.currentTimeMillis() + 3 * 3600000L))
        } finally {
            server.stop(0)
        }
    }
}
