/*
 * The flower beds of the yard: a scenery part of the arena.
 */
package app.flower

import rs.lib.mp.pixi.Container

class FlowerField : Container() {
    init {
        name = "flowers"
    }
}
