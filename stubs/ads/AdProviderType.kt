/*
 * Stand-in for one network's app-open ad source, an entry of the app-open owner's provider queue:
 * its network id, and the ad its last load brought (null until a load succeeds).
 */
package ads

import M5.AdvertisingService

class AdProviderType(val id: String, private val service: AdvertisingService) {
    var ad: AppOpenAd? = null
        private set

    fun load(unitId: String, callback: AppOpenAdLoadCallback) {
        ad = null
        service.answer({
            ad = AppOpenAd(unitId)
            callback.onAdLoaded()
        }, callback::onAdFailedToLoad)
    }
}
