/*
 * The trees of the village that butterflies and birds keep to: a scenery part of the arena.
 */
package village.butterfly

import rs.lib.mp.pixi.Container

class TreeField : Container() {
    init {
        name = "trees"
    }
}
