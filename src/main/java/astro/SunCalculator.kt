/*
 * The sun's position in the sky at a place, for the time last set (ms since 1970): elevation
 * above the horizon in degrees, from the low-precision solar coordinates.
 */
package astro

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import yo.core.location.LocationInfo

class SunCalculator {
    private var timeMs = 0L

    fun setTime(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun getSunPosition(position: LocationInfo.EarthPosition): SunPosition {
        val days = timeMs / 86400000.0 - 10957.5 // since J2000
        val meanLongitude = Math.toRadians((280.46 + 0.9856474 * days) % 360)
        val anomaly = Math.toRadians((357.528 + 0.9856003 * days) % 360)
        val eclipticLongitude = meanLongitude + Math.toRadians(1.915) * sin(anomaly) + Math.toRadians(0.02) * sin(2 * anomaly)
        val obliquity = Math.toRadians(23.439 - 0.0000004 * days)
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        val rightAscension = atan2(cos(obliquity) * sin(eclipticLongitude), cos(eclipticLongitude))
        val siderealTime = Math.toRadians((280.46061837 + 360.98564736629 * days) % 360) + Math.toRadians(position.longitude)
        val hourAngle = siderealTime - rightAscension
        val latitude = Math.toRadians(position.latitude)
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        return SunPosition(elevation * 180 / PI)
    }

    class SunPosition(val elevation: Double)
}
