/*
 * The village's ground lines by depth: MAIN is the line the skating rink's judge runs along.
 */
package app.level

enum class GroundLine(private val z: Float) {
    MAIN(1211f);

    fun z(): Float = z
}
