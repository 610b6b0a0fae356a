/*
 * A haze of cloudiness at a distance, spreading from an origin point (view pixels) with an
 * intensity (0..1).
 */
package cloudy

import landscape.LandscapePart

class CloudyPart(distance: Float) : LandscapePart("cloudy") {
    var intensity = 0f
    var originX = 0f
    var originY = 0f
    var spread = 0f

    init {
        setDistance(distance)
    }
}
