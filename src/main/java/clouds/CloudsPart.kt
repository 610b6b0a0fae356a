/*
 * Clouds drifting across the sky: their screen height range (yRange), distance range in metres,
 * speed, density (0..1) and colour.
 */
package clouds

import landscape.LandscapePart
import math.Range

class CloudsPart : LandscapePart("clouds") {
    var yRange = Range(0f, 0f)
    var distanceRange = Range(0f, 0f)
    var speed = 0f
    var density = 0f
    var color = 0xffffff
}
