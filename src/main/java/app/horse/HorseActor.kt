/*
 * The horse of the village: it stands in its pasture by the fence.
 */
package app.horse

import app.level.VillageActor
import arena.script.Arena

class HorseActor(arena: Arena) : VillageActor(arena, "horse", 820f, 700f)
