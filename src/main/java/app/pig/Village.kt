/*
 * The village arena that a village animal's script runs in.
 */
package app.pig

import app.level.VillageArena
import arena.script.ScriptArenaActor

fun ScriptArenaActor.getVillage(): VillageArena = arena as VillageArena
