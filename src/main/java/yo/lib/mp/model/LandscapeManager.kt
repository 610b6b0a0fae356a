/*
 * Which landscape shows where: a global selection, a per-location choice kept in the location's
 * info, "#random" (the random controller's current landscape), and the default native landscape.
 * Changes are announced on onChange.
 */
package yo.lib.mp.model

import yo.core.location.LocationInfoCollection
import yo.core.location.LocationInfoEditors
import yo.core.location.LocationManager
import yo.core.options.stringPref
import rs.core.event.SimpleSignal
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.RandomLandscapeController

class LandscapeManager(private val locationManager: LocationManager) {
    val onChange = SimpleSignal()
    lateinit var randomController: RandomLandscapeController

    val defaultLandscapeId = DEFAULT_LANDSCAPE_ID

    private var globalLandscapeId by stringPref("landscape_selectedId", null)

    /** The landscape of the selected location. */
    val selectedLandscapeId: String
        get() = resolveLandscapeId(findLandscapeIdForLocationId(locationManager.selectedId))

    /** The location's own choice, else the global one (may be "#random"). */
    fun findLandscapeIdForLocationId(locationId: String?): String? {
        val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationId))
        return info?.landscapeId ?: globalLandscapeId
    }

    fun resolveLandscapeIdForLocationId(locationId: String?): String = resolveLandscapeId(findLandscapeIdForLocationId(locationId))

    /** "#random" becomes the random controller's landscape, null the default one. */
    fun resolveLandscapeId(id: String?): String = when (id) {
        null -> defaultLandscapeId
        RANDOM -> randomController.currentId ?: defaultLandscapeId
        else -> id
    }

    /** Binds landscapeId to the location, or selects it globally when the location is unknown. */
    fun selectLandscape(locationId: String?, landscapeId: String?) {
        val info = LocationInfoCollection.getOrNull(locationManager.resolveId(locationId))
        if (info == null) {
            globalLandscapeId = landscapeId
        } else {
            val editor = LocationInfoEditors.create(info)
            editor.setLandscapeId(landscapeId)
            editor.apply()
        }
        if (landscapeId != null && LandscapeInfoCollection.getOrNull(landscapeId) == null && landscapeId != RANDOM) {
            LandscapeInfoCollection.put(LandscapeInfo(landscapeId))
        }
        onChange.dispatch()
    }

    companion object {
        const val RANDOM = "#random"
        const val DEFAULT_LANDSCAPE_ID = "yo.app.village"
    }
}
