/*
 * Builds numbered resource names: sequence("step_", 3, 1) is step_1, step_2, step_3.
 */
package util

object NameUtil {
    fun sequence(prefix: String, count: Int, start: Int): Array<String> = Array(count) { prefix + (start + it) }
}
