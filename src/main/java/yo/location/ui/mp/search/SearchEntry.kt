/*
 * A row of the location search list; its kind chooses the row's icon.
 */
package yo.location.ui.mp.search

class SearchEntry {
    enum class Kind { NONE, TARGET, GEO_LOCATION, FAVORITE, RECENT, AIRPORT, DRAG_HANDLE }
}
