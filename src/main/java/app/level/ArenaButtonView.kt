/*
 * The arena's own buttons, added to the village when the host shows them.
 */
package app.level

import rs.lib.mp.pixi.Container

class ArenaButtonView : Container() {
    init {
        name = "arena_buttons"
    }
}
