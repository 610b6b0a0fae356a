/*
 * Stand-in for the engine's textured line (a rope): its points, colour, width, the segments drawn
 * between points and its texture. Nothing is drawn; the length is that of the polyline.
 */
package rs.lib.mp.pixi

import geom.Vector2
import yo.lib.gl.GlRenderer

class Path(val renderer: GlRenderer, val textureCache: Map<String, SubTexture>, val isTextured: Boolean = false) : DisplayObject() {
    private var points: Array<Vector2> = emptyArray()
    private var color = 0xffffff
    private var lineWidth = 1f
    private var segmentCount = 1
    private var texture: SubTexture? = null

    fun setColor(value: Int) {
        color = value
    }

    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    fun setSegmentCount(value: Int) {
        segmentCount = value
    }

    fun setPoints(value: Array<Vector2>) {
        points = value
    }

    fun getPoints(): Array<Vector2> = points

    fun getLength(): Float = (1 until points.size).sumOf { points[it].minus(points[it - 1]).length().toDouble() }.toFloat()

    fun setTexture(value: SubTexture) {
        texture = value
    }
}
