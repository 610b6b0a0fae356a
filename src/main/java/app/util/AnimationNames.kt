/*
 * Numbered names: generate(prefix, count, start) gives prefix+start .. prefix+(start+count-1).
 */
package app.util

object AnimationNames {
    fun generate(prefix: String, count: Int, start: Int): List<String> = (start until start + count).map { "$prefix$it" }
}
