/*
 * The weather detail that the share text adds after the temperature when the weather is wet: the
 * kind of precipitation, e.g. "Rain".
 */
package R7

import O7.WeatherState
import i18n.StringUtils

object ShareTextFormatter {
    fun format(service: WeatherState.Service): String =
        StringUtils.translate(service.forecast.details.precipitation.replaceFirstChar { it.uppercase() })
}
