/*
 * Base of a village scene that an actor plays in passes on one layer of the village arena (a
 * level): its start queues the first pass, and each time the queue runs dry it may queue another.
 */
package app.level

abstract class VillageScript(id: String) : LevelBase(id)
