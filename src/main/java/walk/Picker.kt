/*
 * Decides whether a cat's default goal is walked to as a redirect: a cat goal the cat can reach
 * from its spot is (the caller then lets the cat chill or fight after it), anything else is not
 * (null: the caller starts the goal as it is).
 */
package walk

import arena.script.ScriptArenaActor
import arena.script.ScriptTarget

class Picker(private val script: ScriptArenaActor) {
    fun redirect(target: ScriptTarget): ScriptTarget? =
        (target as? CatTarget)?.takeIf { it.canReach(script.arenaActor) }
}
