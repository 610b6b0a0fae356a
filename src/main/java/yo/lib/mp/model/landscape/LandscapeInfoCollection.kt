/*
 * The app's landscape infos by id; changes are announced on onChange.
 */
package yo.lib.mp.model.landscape

import rs.core.event.Signal

object LandscapeInfoCollection {
    val onChange = Signal<LandscapeInfoDelta>()
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    @Synchronized
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    @Synchronized
    fun getOrNull(id: String?): LandscapeInfo? = if (id == null) null else infos[id]
}
