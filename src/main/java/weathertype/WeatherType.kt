/*
 * A kind of weather the user can report: its id, translated title and icon. The icon follows the
 * id and whether it is night (the clear and partly cloudy skies have night icons) unless one is
 * set explicitly.
 */
package weathertype

import i18n.StringUtils
import yo.app.R

class WeatherType(private val id: String) {
    private var iconId = 0
    private var night = false

    fun getId(): String = id

    fun getTitle(): String = StringUtils.translate(TITLES.getValue(id))

    fun setIconId(iconId: Int) {
        this.iconId = iconId
    }

    fun getIconId(): Int {
        if (iconId != 0) return iconId
        return (if (night) NIGHT_ICONS[id] else null) ?: DAY_ICONS.getValue(id)
    }

    fun setNight(night: Boolean) {
        this.night = night
    }

    private companion object {
        val TITLES = mapOf(
            "rain" to "Rain", "overcast" to "Overcast", "partlyCloudy" to "Partly cloudy", "clear" to "Clear",
            "thunderstorm" to "Thunderstorm", "snow" to "Snow", "snowAndRain" to "Snow and rain",
        )
        val DAY_ICONS = mapOf(
            "rain" to R.drawable.weather_rain, "overcast" to R.drawable.weather_overcast,
            "partlyCloudy" to R.drawable.weather_partly_cloudy, "clear" to R.drawable.weather_clear,
            "snow" to R.drawable.weather_snow, "snowAndRain" to R.drawable.weather_snow_and_rain,
        )
        val NIGHT_ICONS = mapOf(
            "partlyCloudy" to R.drawable.weather_partly_cloudy_night, "clear" to R.drawable.weather_clear_night,
        )
    }
}
