/*
 * Holds one interstitial of the default ad service (YoAdvertisingAccess.advertising) for a unit id.
 * load asks the service for one; wasLoaded tells whether one is held. When a shown interstitial
 * closes it is dropped and onAdClosed fires.
 */
package yo.lib.mp.model.ad

import ads.InterstitialAd
import rs.core.event.Signal

open class InterstitialOwner(val admobUnitId: String) {
    val onAdClosed = Signal<Any?>()

    var interstitial: InterstitialAd? = null
        private set

    val wasLoaded: Boolean
        get() = interstitial != null

    var isLoading = false
        private set

    fun load() {
        check(!isLoading) { "Attempt to load while loading" }
        val service = checkNotNull(YoAdvertisingAccess.advertising)
        isLoading = true
        service.loadInterstitial(admobUnitId, { ad ->
            isLoading = false
            ad.onClosed = {
                interstitial = null
                onAdClosed.dispatch(null)
            }
            interstitial = ad
        }, {
            isLoading = false
        })
    }
}
