/*
 * Builds the hills landscape part with one layer per height from HillHeights, in order. The first
 * two heights get Hill1 and Hill2, and every later height gets a TreeLayer sized to that height.
 */
package app.level

import landscape.LandscapePart
import parts.TreeLayer

class HillsLevel : LandscapePart("hills") {
    init {
        HillHeights.getHeights().forEachIndexed { i, y ->
            val name = "hill${i+1}"
            name.let {
                when (name) {
                    "hill1" -> add(Hill1(y))
                    "hill2" -> add(Hill2(y))
                    else -> {
                        // Names count from 1, so from the third height on the layers are called
                        // hill3, hill4 and so on.
                        val tree = TreeLayer(it, y)
                        tree.setSize(y)
                        tree.visibleWithChildren = true
                        add(tree)
                    }
                }
            }
        }
    }
}
