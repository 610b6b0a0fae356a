/*
 * What the landscape shows of the world: the weather of its location. The weather view keeps the
 * current record's precipitation and tells its listeners (onChange, no argument) when the weather
 * model hands it a new record.
 */
package landscape

import rs.core.event.SimpleSignal
import yo.lib.mp.model.weather.LocationWeather

class LandscapeModel {
    val weather = WeatherView()

    class WeatherView {
        val onChange = SimpleSignal()
        var current = Current("no")
            private set

        /** Takes the location weather's current record (no precipitation while there is none). */
        fun update(weather: LocationWeather) {
            current = Current(weather.current.record?.precipitation ?: "no")
            onChange.dispatch()
        }
    }

    class Current(mode: String) {
        val precipitation = Precipitation(mode)
    }

    class Precipitation(val mode: String) {
        fun isRain() = mode == "rain"
    }
}
