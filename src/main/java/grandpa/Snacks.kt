/*
 * The snacks eaten with the coffee on the bench: attachment names of the "snack" slot, one of which
 * is shown while the eating clip plays, and the clips played on the bench with their weights.
 */
package grandpa

object Snacks {
    private val all = listOf("snack/cookie", "snack/bun", "snack/sandwich")

    fun getAll(): List<String> = all

    val animations = arrayOf("coffee/idle" to 2f, "coffee/idle_drink" to 3f, "coffee/idle_eat_snack" to 1f)
}
