/*
 * Screen position of a point on the ground (world x, z) through the view's camera.
 */
package landscape

import geom.Vector3

class GroundProjection(private val camera: LandscapeCamera) {
    fun screenX(x: Float, z: Float): Float = camera.project(Vector3(x, 0f, z)).x

    fun screenY(x: Float, z: Float): Float = camera.project(Vector3(x, 0f, z)).y
}
