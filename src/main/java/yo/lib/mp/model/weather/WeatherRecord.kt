/*
 * The weather at one moment as the weather server reports it: temperature (°C), sky cover,
 * wind speed (m/s) and direction (degrees), and precipitation ("no", "rain" or "snow").
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WeatherRecord(
    val temperature: Float,
    val clouds: String,
    val windSpeed: Float,
    val windDirection: Float,
    val precipitation: String,
) {
    fun isRain() = precipitation == "rain"

    fun isSnow() = precipitation == "snow"

    /** A gale: wind of 15 m/s or more. */
    fun isStormy() = windSpeed >= 15f

    /** Warm enough to bathe outdoors: 20 °C or more. */
    fun isWarm() = temperature >= 20f

    companion object {
        /** Reads {"temperature":{"value"},"sky":{"clouds":{"value"}},"wind":{"speed","direction"},"precipitation":{"mode"}}. */
        fun readJson(json: JsonObject): WeatherRecord {
            fun value(vararg path: String): kotlinx.serialization.json.JsonPrimitive {
                var o = json
                for (key in path.dropLast(1)) o = o.getValue(key).jsonObject
                return o.getValue(path.last()).jsonPrimitive
            }
            return WeatherRecord(
                value("temperature", "value").float,
                value("sky", "clouds", "value").content,
                value("wind", "speed", "value").float,
                value("wind", "direction", "value").float,
                value("precipitation", "mode").content,
            )
        }
    }
}
