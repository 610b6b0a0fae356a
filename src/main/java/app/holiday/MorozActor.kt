/*
 * Ded Moroz: the holiday guest who visits by the road, out of sight between his visits.
 */
package app.holiday

import app.level.VillageActor
import arena.script.Arena

class MorozActor(arena: Arena) : VillageActor(arena, "moroz", 300f, 900f, shownAtHome = false)
