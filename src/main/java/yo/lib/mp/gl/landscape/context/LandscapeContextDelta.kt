/*
 * What one change of a landscape context touched: everything, the landscape, the light, the day
 * part (day, momentDelta), or the weather.
 */
package yo.lib.mp.gl.landscape.context

class LandscapeContextDelta(
    val all: Boolean = false,
    val landscapeChanged: Boolean = false,
    val lightChanged: Boolean = false,
    val day: Boolean = false,
    val momentDelta: MomentDelta? = null,
    val weather: WeatherDelta? = null,
) {
    class MomentDelta(val dayPartChanged: Boolean)

    class WeatherDelta(val all: Boolean)
}
