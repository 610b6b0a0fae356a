/*
 * The village as a village animal's script sees it: the arena it runs in and the village's map
 * (its location, spots and floor).
 */
package app.pig

import app.launcher.Launcher
import app.level.VillageArena
import arena.script.ScriptArenaActor

fun ScriptArenaActor.getVillage(): VillageArena = arena as VillageArena

val ScriptArenaActor.location: Launcher
    get() = getVillage().contextHolder

fun ScriptArenaActor.getSpots(): Launcher = location
