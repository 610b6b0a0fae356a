/*
 * Collection helpers: a mutable copy of a map, keeping its order; a random item of an array.
 */
package collections

object Lists {
    @JvmStatic
    fun <K, V> toMutableMap(map: Map<K, V>): MutableMap<K, V> = LinkedHashMap(map)

    @JvmStatic
    fun <T> randomItem(items: Array<T>): T = items.random()
}
