/*
 * Follows the sky over the village: a scenery part of the arena.
 */
package app.level

import rs.lib.mp.pixi.Container

class SkyController : Container() {
    init {
        name = "sky_controller"
    }
}
