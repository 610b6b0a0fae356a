/*
 * Builds numbered clip and sound names: numbered("sit/idle_", 3, 1) gives sit/idle_1, sit/idle_2,
 * sit/idle_3.
 */
package app.util

object AnimationNames {
    fun numbered(prefix: String, count: Int, start: Int): Array<String> =
        Array(count) { prefix + (start + it) }
}
