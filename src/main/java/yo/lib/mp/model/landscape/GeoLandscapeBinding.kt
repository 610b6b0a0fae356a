/*
 * The landscape bound to a geo location (the home that follows the device), kept per location id
 * in the options store, with the binding kind the user chose for it.
 */
package yo.lib.mp.model.landscape

import yo.core.options.Options

object GeoLandscapeBinding {
    /** The binding kind saved for locationId, null when none. */
    fun read(locationId: String): String? = Options.prefs.getString("geoLandscapeBinding_$locationId", null)

    fun write(locationId: String, landscapeId: String, binding: String?) {
        Options.edit { putString("geoLandscape_$locationId", landscapeId).putString("geoLandscapeBinding_$locationId", binding) }
    }
}
