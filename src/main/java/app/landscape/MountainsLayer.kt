/*
 * Builds one tree layer per mountainHeights entry, named mountain1_mc onward. Each layer uses its
 * height both as the constructor value and as its distance.
 */
package app.landscape

import parts.TreeLayer
import landscape.LandscapePart

class MountainsLayer : LandscapePart("mountains_mc") {
    init {
        for ((index, height) in mountainHeights.withIndex()) {
            val n0 = index + 1
            val mc = "mountain${n0}_mc"
            val part = TreeLayer(mc, height)
            part.setDistance(height)
            add(part)
        }
    }

    companion object {
        /**
         * Array order sets the name number, so 1_000 goes to mountain1_mc and 10_000 goes to
         * mountain5_mc.
         */
        private var mountainHeights = floatArrayOf(1_000f, 2_000f, 5_000f, 7_000f, 10_000f)
    }
}
