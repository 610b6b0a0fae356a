/*
 * Collection helpers under their short names: t0 is the first element or null, J tells whether any
 * element matches.
 */
package l4

object v_2 {
    @JvmStatic
    fun <T> t0(list: List<T>): T? = list.firstOrNull()

    @JvmStatic
    fun <T> J(list: Iterable<T>, predicate: (T) -> Boolean): Boolean = list.any(predicate)
}
