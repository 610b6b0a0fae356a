/*
 * A screen's arguments as a plain map (landscape URL under "item", "locationId", ...), the form
 * the card's view model reads and its results carry.
 */
package args

class ArgMap(val map: Map<String, Any?>) {
    fun getString(key: String): String? = map[key] as? String
}
