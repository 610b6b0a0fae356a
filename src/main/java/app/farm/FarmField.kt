/*
 * The farm field behind the house: a scenery part of the arena.
 */
package app.farm

import rs.lib.mp.pixi.Container

class FarmField : Container() {
    init {
        name = "farm"
    }
}
