/*
 * Stand-in for the store's billing: no purchase is ever made here, so nobody has unlimited, a
 * temporary unlimited grant, or a store upgrade to offer. isTemporaryUnlocked is the user's
 * temporary unlock flag, kept in the options.
 */
package yo.lib.mp.model.billing

import yo.core.options.boolPref

class BillingModel {
    /** Purchases the store reports; the stand-in store reports none. */
    val purchases: List<String> = emptyList()

    val hasUnlimited: Boolean
        get() = purchases.isNotEmpty()

    val isTemporaryUnlimitedUser: Boolean
        get() = false

    var isTemporaryUnlocked by boolPref("billing_temporaryUnlocked", false)

    /** A pending store upgrade (product id), none without a store. */
    fun findRuStoreSdkUpgradeInfo(): String? = null
}

class BillingController(val model: BillingModel) {
    /** Starts buying a product; the stand-in store makes no purchase and answers false. */
    fun purchase(productId: String): Boolean = model.hasUnlimited
}
