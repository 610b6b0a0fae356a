/*
 * Keeps saved landscapes outside the app: the ids the save wizard marked are stored into the
 * kept list (options), so that they outlive the app's own data. isNeeded() tells whether any
 * marked landscape waits.
 */
package storage

import yo.core.options.stringPref

class LandscapeStorageTask {
    fun start() {
        val kept = (keptIds ?: "").split(',').filter { it.isNotEmpty() }.toMutableSet()
        kept.addAll(pending)
        keptIds = kept.joinToString(",")
        pending.clear()
    }

    companion object {
        private val pending = LinkedHashSet<String>()
        private var keptIds by stringPref("landscape_keptIds", null)

        fun addPending(landscapeId: String) {
            pending.add(landscapeId)
        }

        fun isNeeded(): Boolean = pending.isNotEmpty()
    }
}
