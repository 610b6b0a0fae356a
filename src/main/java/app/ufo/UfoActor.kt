/*
 * The flying saucer: it hovers far over the village.
 */
package app.ufo

import app.level.VillageActor
import arena.script.Arena

class UfoActor(arena: Arena) : VillageActor(arena, "ufo", 600f, 1400f)
