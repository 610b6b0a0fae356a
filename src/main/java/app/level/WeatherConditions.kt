/*
 * Answers three yes-or-no weather questions from a LandscapeContext by reading its weather, local
 * time, sun and season.
 */
package app.level

import yo.lib.mp.gl.landscape.context.LandscapeContext
import java.util.Calendar

object WeatherConditions{
    fun isFrozenWeather(c: LandscapeContext): Boolean {
        // All three must hold: a temperature at or below -5 (so -5 passes and -4 fails), no
        // precipitation, and the sun at least 15 degrees up.
        val weather = c.weather ?: return false
        return weather.temperature <= -5 && !weather.isRain() && !weather.isSnow() && c.getModel().getSun().position.elevation >= 15.0
    }

    fun isNightTime(c: LandscapeContext): Boolean {
        val hour = c.getModel().moment.localTime
        val isNight = hour < 7 || hour >= 23
        // This returns false only from hour 7 through hour 22, with the sun more than 15 degrees
        // up; exactly 15 counts as night.
        return isNight || c.getModel().getSun().position.elevation <= 15.0
    }

    fun isMildSeason(c: LandscapeContext): Boolean {
        // Spring and summer always pass. Autumn passes only in its first third: its first month
        // (March, June, September or December, whichever hemisphere); any other season fails.
        return when (c.getModel().getSeasonId()) {
            "spring", "summer" -> true
            "autumn" -> Calendar.getInstance().get(Calendar.MONTH) % 3 == 2
            else -> false
        }
    }
}
