/*
 * The village's cold spell: runs while the weather is frozen (WeatherConditions.isFrozenWeather)
 * and ends as soon as it is not.
 */
package scripts

import app.level.WeatherConditions
import app.script.Script
import yo.lib.mp.gl.landscape.context.LandscapeContext

class ColdWeatherScript(private val context: LandscapeContext) : Script() {
    override fun think() {
        if (!holds(context)) finish()
    }

    companion object {
        fun holds(context: LandscapeContext): Boolean = WeatherConditions.isFrozenWeather(context)
    }
}
