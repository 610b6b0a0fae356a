/*
 * Ded Moroz: the holiday guest who stands by the road.
 */
package app.holiday

import app.level.VillageActor
import arena.script.Arena

class MorozActor(arena: Arena) : VillageActor(arena, "moroz", 300f, 900f)
