/*
 * Stand-in for the location server (and the device position it is asked about): the home is read
 * from the "yo.home" system property or the location_defaultHome preference, in the form
 * "id|name|latitude|longitude|altitude|timeZoneOffsetMinutes", else the default home below; a name is looked up among the
 * home and the locations the app knows. No network is asked.
 */
package L7

import appcore.ApplicationContextAccess
import yo.core.location.LocationInfo

object LocationLookup {
    const val DEFAULT_HOME = "2648110|Greenwich|51.4779|-0.0015|46|0"

    fun findHome(): LocationInfo? {
        val prefs = ApplicationContextAccess.application?.let { androidx.preference.PreferenceManager.getDefaultSharedPreferences(it) }
        val text = System.getProperty("yo.home") ?: prefs?.getString("location_defaultHome", null) ?: DEFAULT_HOME
        val p = text.split('|')
        return LocationInfo(p[0], p[1], p[2].toDouble(), p[3].toDouble(), p[4].toFloat(), p[5].toInt())
    }

    fun findByName(name: String): LocationInfo? = findHome()?.takeIf { it.name == name || it.id == name }
}
