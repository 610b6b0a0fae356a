/*
 * The user's licence: free unless the billing model reports a purchase. Free users see ads,
 * premium landscapes on trial only, and not all native landscapes. The account's origin is
 * estimated from the device's country when the model loads; Russian accounts sign in with VK.
 */
package yo.lib.mp.model

import rs.core.event.SimpleSignal
import yo.lib.mp.model.billing.BillingModel
import java.util.Locale

class LicenseManager(private val billing: BillingModel) {
    val onChange = SimpleSignal()

    var wasUserOriginDetected = false
        private set
    private var country = ""

    fun detectUserOrigin(locale: Locale = Locale.getDefault()) {
        country = locale.country
        wasUserOriginDetected = true
    }

    val isFree: Boolean
        get() = !billing.hasUnlimited

    val areAdsEnabled: Boolean
        get() = isFree

    fun allNativeLandscapesAllowed(): Boolean = !isFree

    /** Days left of a limited licence; the store grants none, so -1. */
    val limitedDaysCount: Int
        get() = -1

    val isRussiaAccountEstimation: Boolean
        get() = country == "RU"

    val isBelarusAccountEstimation: Boolean
        get() = country == "BY"

    fun isVkSignIn(): Boolean = isRussiaAccountEstimation

    /** A temporary unlimited user in Russia while the store can take no payment. */
    val isTemporaryUnlimitedUnableToPayRu: Boolean
        get() = billing.isTemporaryUnlimitedUser && isRussiaAccountEstimation

    /** Sale prices are on while the remote config says so. */
    val isSaleMode: Boolean
        get() = YoModel.remoteConfig.getBoolean("sale_mode")

    val toShowComments: Boolean
        get() = true

}
