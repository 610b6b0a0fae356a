/*
 * The traffic on the far road: a scenery part of the arena.
 */
package app.traffic

import rs.lib.mp.pixi.Container

class TrafficField : Container() {
    init {
        name = "traffic"
    }
}
