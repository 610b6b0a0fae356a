/*
 * The dog's kennel in the village landscape: one part, added to the landscape when the dog first
 * goes to it, shown or hidden with setVisible. getPosition is where the dog lies at the kennel
 * (world x and z).
 */
package landscape

import geom.Vector2

class KennelPart : LandscapePart("kennel") {
    fun setVisible(value: Boolean) {
        getContainer().isVisible = value
    }

    companion object {
        private const val X = -850f
        private const val Z = 760f

        /** The village's kennel. */
        val shared = KennelPart()

        fun getPosition(): Vector2 = Vector2(X, Z)
    }
}
