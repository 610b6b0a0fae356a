/*
 * A flock of birds of one species flying over the art container at containerPath, at a distance.
 */
package parts

import landscape.LandscapePart

class BirdsLayer(distance: Float, name: String, val containerPath: String) : LandscapePart(name) {
    var species = "crow"
    private var flockSize = 0f

    init {
        setDistance(distance)
    }

    fun setFlockSize(value: Float) {
        flockSize = value
    }
}
