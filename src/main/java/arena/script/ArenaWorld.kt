/*
 * The shared world of an arena's actors, with the named locks they hold on shared things.
 */
package arena.script

class ArenaWorld {
    private val locks = Locks()

    fun locks(): Locks = locks

    /** Named locks; releasing one that is not held does nothing. */
    class Locks {
        private val held = HashSet<String>()

        fun release(name: String) {
            held.remove(name)
        }
    }
}
