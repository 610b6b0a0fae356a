/*
 * Builds the frontLand_mc part with a view distance of 250. It holds a ground layer at distance
 * 250 and an agava tree layer at distance 200. Loading adds nothing further.
 */
package app.landscape

import parts.GroundLayer
import parts.TreeLayer
import landscape.LandscapePart

class FrontLandLayer : LandscapePart("frontLand_mc") {
    init {
        this.setViewDistance(250f)

        val ground = GroundLayer("ground_mc", 10f, 250f)
        ground.setDistance(250f)
        this.add(ground)

        val agava = TreeLayer("agava_mc", 10f)
        agava.setDistance(200f)
        this.add(agava)
    }

    override fun doAttach() {
    }

    companion object {
    }
}
