/*
 * Formats a weather value for display. Temperatures are whole degrees Celsius with a sign, e.g.
 * "+5°C", or "+5°" without the unit.
 */
package r5

import kotlin.math.roundToInt

object UnitFormatter {
    fun format(kind: String, value: Float, withUnit: Boolean): String {
        check(kind == "temperature") { "unknown unit kind: $kind" }
        val degrees = value.roundToInt()
        val text = (if (degrees > 0) "+" else "") + degrees + "°"
        return if (withUnit) text + "C" else text
    }
}
