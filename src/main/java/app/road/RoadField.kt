/*
 * The village road: a scenery part of the arena.
 */
package app.road

import rs.lib.mp.pixi.Container

class RoadField : Container() {
    init {
        name = "road"
    }
}
