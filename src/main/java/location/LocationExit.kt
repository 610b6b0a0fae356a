/*
 * The way out of the location that takes the actor out of the scene at the view's edge.
 */
package location

open class LocationExit : LocationInfo() {
    init {
        setAutoExit(true)
    }
}
