/*
 * The fence around the yard: a scenery part of the arena.
 */
package app.fence

import rs.lib.mp.pixi.Container

class FenceField : Container() {
    init {
        name = "fence"
    }
}
