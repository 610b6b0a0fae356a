/*
 * Location id helpers: normalizing ids ("#home" and other "#" ids stay; others are trimmed, blank
 * ones become null) and finding a known location by name or id.
 */
package yo.core.location

object LocationUtils {
    fun normalizeId(id: String?): String? = id?.trim()?.takeIf { it.isNotEmpty() }

    fun find(nameOrId: String): LocationInfo? =
        LocationInfoCollection.getOrNull(nameOrId) ?: LocationInfoCollection.getMap().values.firstOrNull { it.name == nameOrId }
}
