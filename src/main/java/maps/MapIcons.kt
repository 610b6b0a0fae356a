/*
 * Drawable ids of the map-related icons of the search list.
 */
package maps

import yo.app.R

object MapIcons {
    @JvmField
    val geoLocation = R.drawable.ic_geo_location
    @JvmField
    val favorite = R.drawable.ic_favorite
    @JvmField
    val dragHandle = R.drawable.ic_drag_handle
}
