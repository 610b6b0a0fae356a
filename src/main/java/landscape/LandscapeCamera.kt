/*
 * Pinhole camera of a landscape view: the eye stands at height eyeHeight above the ground (y = 0),
 * looking along z; a world point (x, y, z) lands at image x = centerX + x * f / z and image
 * y = horizonY + (eyeHeight - y) * f / z. The inverse functions give z for an image y on the ground
 * and x, y at a given depth.
 */
package landscape

import geom.Vector2
import geom.Vector3

class LandscapeCamera(
    var focalLength: Float = 1000f,
    var centerX: Float = 0f,
    var horizonY: Float = 0f,
    var eyeHeight: Float = 100f,
) {
    fun project(p: Vector3): Vector2 {
        val k = focalLength / p.z
        return Vector2(centerX + p.x * k, horizonY + (eyeHeight - p.y) * k)
    }

    fun zForImageY(y: Float): Float = eyeHeight * focalLength / (y - horizonY)

    fun worldXAt(imageX: Float, z: Float): Float = (imageX - centerX) * z / focalLength

    fun worldYAt(imageY: Float, z: Float): Float = eyeHeight - (imageY - horizonY) * z / focalLength
}
