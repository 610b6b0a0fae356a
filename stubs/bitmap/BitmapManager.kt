/*
 * Stand-in for the engine's bitmap registry: the bitmaps still alive by name, for the leak check
 * after a window is disposed. The stand-in engine makes no bitmaps, so it stays empty unless code
 * registers one.
 */
package bitmap

object BitmapManager {
    private val items = LinkedHashMap<String, Int>()

    fun add(name: String) {
        items[name] = (items[name] ?: 0) + 1
    }

    fun remove(name: String) {
        val n = (items[name] ?: return) - 1
        if (n == 0) items.remove(name) else items[name] = n
    }

    fun hasItems(): Boolean = items.isNotEmpty()

    fun dump(): String = items.entries.joinToString("\n") { "${it.key} x${it.value}" }
}
