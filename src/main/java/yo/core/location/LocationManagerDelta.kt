/*
 * What a LocationManager change touched: the selection, geo location, home, or a location info.
 */
package yo.core.location

class LocationManagerDelta(
    private val selection: Boolean = false,
    private val geo: Boolean = false,
    private val home: Boolean = false,
    private val info: Boolean = false,
) {
    fun isSelectionChange() = selection
    fun isGeoChange() = geo
    fun isHomeChange() = home
    fun isInfoChange() = info
}
