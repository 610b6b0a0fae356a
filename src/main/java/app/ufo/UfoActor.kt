/*
 * The flying saucer: at home it hovers out of sight; its scenes bring it over the village. While it
 * is shown it may abduct (abductionRate 1; hidden, 0).
 */
package app.ufo

import app.level.VillageActor
import arena.script.Arena

class UfoActor(arena: Arena) : VillageActor(arena, "ufo", 600f, 1400f, shownAtHome = false) {
    fun abductionRate(): Float = if (isVisible) 1f else 0f
}
