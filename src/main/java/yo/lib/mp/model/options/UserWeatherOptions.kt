/*
 * Options of the user's own weather reports: how long a reported weather is kept, and how many
 * reports the user has sent.
 */
package yo.lib.mp.model.options

import yo.core.options.intPref
import yo.core.options.longPref

object UserWeatherOptions {
    var keepWeatherMs by longPref("userWeather_keepMs", 3600000L)
    var reportCount by intPref("userWeather_reportCount", 0)
}
