/*
 * Santa: the holiday guest who stands by the road.
 */
package app.holiday

import app.level.VillageActor
import arena.script.Arena

class SantaActor(arena: Arena) : VillageActor(arena, "santa", 450f, 900f)
