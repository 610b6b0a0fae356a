/*
 * Location ids as the menu compares them.
 */
package yo.core.location

object LocationIds {
    fun normalize(id: String?): String? = LocationUtils.normalizeId(id)
}
