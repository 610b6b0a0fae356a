/*
 * A request for a location's info by its name, with the source that asked ("app", "widget", ...).
 */
package L7

class LocationInfoRequest(val name: String) {
    var source: String? = null
}
