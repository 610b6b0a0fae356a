/*
 * The snacks eaten with the coffee on the bench: attachment names of the "snack" slot, one of which
 * is shown while the eating clip plays.
 */
package grandpa

object Snacks {
    private val all = listOf("snack/cookie", "snack/bun", "snack/sandwich")

    fun getAll(): List<String> = all
}
