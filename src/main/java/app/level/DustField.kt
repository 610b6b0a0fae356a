/*
 * The dust the actors raise on the road: a scenery part of the arena.
 */
package app.level

import rs.lib.mp.pixi.Container

class DustField : Container() {
    init {
        name = "dust"
    }
}
