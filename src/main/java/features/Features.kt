/*
 * The build's features: purchases go through the store (the billing stand-in, which answers
 * unpaid), and the temperature notification in the status bar is on.
 */
package features

object Features {
    fun isBillingEnabled(): Boolean = true

    @JvmField
    val TEMPERATURE_NOTIFICATION = true
}
