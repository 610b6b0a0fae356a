/*
 * The shared world of an arena's actors.
 */
package arena.script

class ArenaWorld
