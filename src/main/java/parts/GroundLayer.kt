/*
 * A ground layer: a tree layer of the given depth placed at a distance, lit as snow in winter and
 * as ground otherwise; a foreground layer stands in front of the actors.
 */
package parts

open class GroundLayer(name: String, depth: Float, distance: Float) : TreeLayer(name, depth) {
    var isForeground = false

    init {
        setDistance(distance)
    }

    override fun lightKind(): String = if (getLandscapeContext().getSeasonInfo().getSeasonId() == "winter") "snow" else "ground"
}
