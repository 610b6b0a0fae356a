/*
 * The tractor: it stands parked by the farm field.
 */
package app.tractor

import app.level.VillageActor
import arena.script.Arena

class TractorActor(arena: Arena) : VillageActor(arena, "tractor", 1150f, 760f)
