/*
 * The dragon: it keeps to the hills beyond the village.
 */
package app.dragon

import app.level.VillageActor
import arena.script.Arena

class DragonActor(arena: Arena) : VillageActor(arena, "dragon", 1000f, 1500f) {
    /** "dragon" or "zmey" (Gorynych): the skin the dragon flies in. */
    fun setKind(kind: String) {
        skin = kind
    }
}
