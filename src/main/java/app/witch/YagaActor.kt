/*
 * Baba Yaga: she keeps to the forest edge behind the village, out of sight until she flies across.
 */
package app.witch

import app.level.VillageActor
import arena.script.Arena

class YagaActor(arena: Arena) : VillageActor(arena, "baba_yaga", 100f, 1350f, shownAtHome = false)
