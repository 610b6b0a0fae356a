/*
 * The ordered list of a landscape's layer parts. attach(landscape, index) puts the list's container
 * at that index of the landscape view's root container, so the layers draw above what lies below.
 */
package parts

import landscape.LandscapePart
import landscape.LandscapeView2
import rs.lib.mp.pixi.Container

class LayerList : LandscapePart() {
    fun attach(landscape: LandscapeView2, index: Int) {
        val container = Container()
        container.setName("layers")
        landscape.getMainView().container.addChildAt(container, index)
        ownContainer = container
    }
}
