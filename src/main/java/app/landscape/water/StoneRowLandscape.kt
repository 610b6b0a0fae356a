/*
 * Builds a fixed stone row: two foreground ground layers at distances 200 and 260, then eight
 * stone tree layers. Each stone's depth is read from stoneSpacings by its 1-based index, and its
 * distance is passed in by the caller.
 */
package app.landscape.water

import landscape.LandscapePart
import parts.GroundLayer
import parts.TreeLayer

internal class StoneRowLandscape : LandscapePart() {

    private fun addStone(spineIndex: Int, x: Float) {
        // spineIndex is 1-based, so stone 1 reads element 0 (10f) and stone 8 reads element 7
        // (10f). An index of 0 or above 9 throws.
        val depthMeters = stoneSpacings[spineIndex - 1]
        var tree = TreeLayer("stone${spineIndex}_mc", depthMeters)
        tree.setDistance(x)
        add(tree)
    }

    init {
        var tmp = GroundLayer("leftForeground_mc", 10f, 400f)
        tmp.setDistance(200f)
        this.add(tmp)
        tmp.isForeground = true
        tmp = GroundLayer("rightForeground_mc", 10f, 400f)
        tmp.setDistance(260f)
        tmp.isForeground = true
        this.add(tmp)
        this.addStone(1, 200f)
        this.addStone(2, 260f)
        this.addStone(3, 200f)
        this.addStone(4, 200f)
        this.addStone(5, 260f)
        this.addStone(6, 260f)
        this.addStone(7, 260f)
        this.addStone(8, 260f)
    }

    companion object {
        private val stoneSpacings: FloatArray = floatArrayOf(10f, 30f, 20f, 20f, 30f, 30f, 30f, 10f, 30f)
    }
}
