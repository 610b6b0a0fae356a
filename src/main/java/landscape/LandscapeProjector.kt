/*
 * Projects world sizes and directions at a depth into the landscape's image, and image y into the
 * actors' local y by the view's scale.
 */
package landscape

import geom.Vector2
import geom.Vector3

class LandscapeProjector(private val camera: LandscapeCamera) {
    class Transform(private val scale: Float) {
        fun getScale(): Float = scale
    }

    private var transform = Transform(1f)

    fun getTransform(): Transform = transform

    fun setScale(scale: Float) {
        transform = Transform(scale)
    }

    /** A world direction (x, y) at depth z as an image-space vector; image y points down. */
    fun project(direction: Vector2, z: Float): Vector2 {
        val k = camera.focalLength / z
        return Vector2(direction.x * k, -direction.y * k)
    }

    /** The ground point (world x, z) seen at image point p, which lies below the horizon. */
    fun unproject(p: Vector2): Vector2 {
        val z = camera.zForImageY(p.y)
        return Vector2(camera.worldXAt(p.x, z), z)
    }

    /** The image point of the ground point (world x, z). */
    fun toScreen(p: Vector2): Vector2 = camera.project(Vector3(p.x, 0f, p.y))

    /** The ground point (world x, z) at image point p. */
    fun toWorld(p: Vector2): Vector2 = unproject(p)

    fun projectHeight(height: Float, z: Float): Float = height * camera.focalLength / z

    /** The world y at depth [z] seen as high as [height] is seen at the focal depth. */
    fun findWorldY(height: Float, z: Float): Float = height * z / camera.focalLength

    fun toLocalY(y: Float): Float = y / transform.getScale()
}
