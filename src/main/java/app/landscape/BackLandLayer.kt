/*
 * Groups the backLand_mc ground and tree layers under one landscape part with a view distance of
 * 300.
 */
package app.landscape

import parts.GroundLayer
import parts.TreeLayer
import landscape.LandscapePart

class BackLandLayer : LandscapePart("backLand_mc") {
    init {
        setViewDistance(300f)

        add(GroundLayer("ground_mc", 150f, 300f))
        add(TreeLayer("trees_mc", 300f))
    }

    companion object {
    }
}
