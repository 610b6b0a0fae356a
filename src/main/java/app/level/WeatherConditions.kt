/*
 * Answers three yes-or-no weather questions from a LandscapeContext by reading its clock,
 * conditions, context service and season timeline.
 */
package app.level

import yo.lib.mp.gl.landscape.context.LandscapeContext
import time.ClockUtils

object WeatherConditions{
    fun isFrozenWeather(c: LandscapeContext): Boolean {
        c.clock.now()
        // All four must hold: a temperature at or below -5 (so -5 passes and -4 fails), an
        // inactive condition, the mode on, and a level amount of at least 15.
        return c.getConditions().getCurrent().temperature.value <= -5 && !c.getContextService().state.condition.isActive() && c.getContextService().mode.isOn() && (c.getContextService().level.getAmount() >= 15f)
    }

    fun isNightTime(c: LandscapeContext): Boolean {
        val hour = ClockUtils.getHour(c.clock.now())
        val isNight = hour < 7 || hour >= 23 || c.location.isIndoor()
        // This returns true only from hour 7 through hour 22, outdoors, with the service enabled
        // and an amount above 15; an amount of exactly 15 fails.
        return !isNight && c.getContextService().isEnabled() && c.getContextService().level.getAmount() > 15f
    }

    fun isMildSeason(c: LandscapeContext): Boolean {
        val seasonData = c.getEnvironment().getSeasonData() ?: return false
        val autumn = seasonData?.getSeasonTimes() ?: return false
        val millis = c.getTimeline().getMillis()
        val autumn2 = autumn.getValue("autumn", 0.33333334f)
        // Spring and summer always pass. Autumn passes only while the timeline millis compare
        // below the autumn point, which defaults to 0.33333334. Any other season, or missing
        // season data, gives false.
        return when (c.getTimeline().getSeasonName()) {
            "spring", "summer" -> true
            "autumn" -> autumn2 != null && ClockUtils.compare(millis, autumn2, false) < 0
            else -> false
        }
    }
}
