/*
 * Drawable ids of general icons: the search list's, and the weather report's thunderstorm.
 */
package icons

import yo.app.R

object IconRes {
    @JvmField
    val target = R.drawable.ic_target
    @JvmField
    val recent = R.drawable.ic_recent
    @JvmField
    val airport = R.drawable.ic_airport
    @JvmField
    val thunderstorm = R.drawable.weather_thunderstorm
}
