/*
 * The weather as a scene asks about it: warm enough for summer pastimes (15 °C and more), and
 * whether it rains. Without weather data it is neither.
 */
package village.human

import yo.lib.mp.gl.landscape.context.LandscapeContext

class SceneWeather(private val context: LandscapeContext) {
    fun isWarm(): Boolean = context.getTemperature() >= WARM_TEMPERATURE

    fun isRaining(): Boolean = context.weather?.isRain() == true

    companion object {
        private const val WARM_TEMPERATURE = 15f
    }
}
