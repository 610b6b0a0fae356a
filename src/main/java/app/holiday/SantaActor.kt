/*
 * Santa: the holiday guest who visits by the road, out of sight between his visits.
 */
package app.holiday

import app.level.VillageActor
import arena.script.Arena

class SantaActor(arena: Arena) : VillageActor(arena, "santa", 450f, 900f, shownAtHome = false)
