/*
 * The hay stacks of the meadow: a scenery part of the arena.
 */
package app.hay

import rs.lib.mp.pixi.Container

class HayField : Container() {
    init {
        name = "hay"
    }
}
