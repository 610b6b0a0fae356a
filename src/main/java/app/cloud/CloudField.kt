/*
 * The clouds over the village: a scenery part of the arena.
 */
package app.cloud

import rs.lib.mp.pixi.Container

class CloudField : Container() {
    init {
        name = "clouds"
    }
}
