/*
 * The location infos the app knows, by id; "#home" stands for the home location's info.
 */
package yo.core.location

import yo.lib.mp.model.YoModel

object LocationInfoCollection {
    private val infos = LinkedHashMap<String, LocationInfo>()

    @Synchronized
    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    @Synchronized
    fun get(id: String?): LocationInfo = checkNotNull(getOrNull(id)) { "no location info, id=$id" }

    @Synchronized
    fun getOrNull(id: String?): LocationInfo? = YoModel.locationManager.resolveId(id)?.let { infos[it] }

    /** Discards every info's digest, so that each is made again. */
    @Synchronized
    fun invalidateAll() {
        infos.values.forEach { it.digest.discard() }
    }

    @Synchronized
    fun getMap(): Map<String, LocationInfo> = LinkedHashMap(infos)
}
