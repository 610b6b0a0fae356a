/*
 * The "#random" landscape: the current random landscape id, switched when a new one has been
 * downloaded (onSwitch tells the listeners). Once the user has seen the current one, the next
 * download is scheduled; the platform subclass decides how.
 */
package yo.lib.mp.model.landscape

import rs.core.event.SimpleSignal
import yo.core.options.longPref
import yo.core.options.stringPref
import yo.lib.mp.model.LandscapeManager

abstract class RandomLandscapeController(protected val manager: LandscapeManager) {
    val onSwitch = SimpleSignal()

    var currentId by stringPref("random_currentId", null)
        private set
    private var seenTime by longPref("random_seenTime", 0L)

    /**
     * Marks the current landscape seen; the first time, the next download is scheduled (at once
     * while there is no random landscape yet).
     */
    fun seeCurrent() {
        if (seenTime != 0L) return
        seenTime = System.currentTimeMillis()
        doScheduleNextDownload(if (currentId == null) 0L else NEXT_DOWNLOAD_DELAY_MS)
    }

    /** Makes a downloaded landscape the current random one. */
    fun switchTo(id: String) {
        currentId = id
        seenTime = 0L
        if (LandscapeInfoCollection.getOrNull(id) == null) LandscapeInfoCollection.put(LandscapeInfo(id))
        onSwitch.dispatch()
    }

    protected abstract fun doScheduleNextDownload(delayMs: Long)

    companion object {
        const val NEXT_DOWNLOAD_DELAY_MS = 6 * 3600 * 1000L
    }
}
