/*
 * The dragon: it keeps to the hills beyond the village, out of sight until it flies in.
 */
package app.dragon

import app.level.VillageActor
import arena.script.Arena

class DragonActor(arena: Arena) : VillageActor(arena, "dragon", 1000f, 1500f, shownAtHome = false) {
    /** "dragon" or "zmey" (Gorynych): the skin the dragon flies in. */
    fun setKind(kind: String) {
        skin = kind
    }
}
