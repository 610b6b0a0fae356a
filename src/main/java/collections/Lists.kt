/*
 * Collection helpers: a mutable copy of a map, keeping its order.
 */
package collections

object Lists {
    @JvmStatic
    fun <K, V> toMutableMap(map: Map<K, V>): MutableMap<K, V> = LinkedHashMap(map)
}
