/*
 * The witch: she keeps to the far edge of the village, out of sight until she flies across.
 */
package app.witch

import app.level.VillageActor
import arena.script.Arena

class WitchActor(arena: Arena) : VillageActor(arena, "witch", 200f, 1300f, shownAtHome = false)
