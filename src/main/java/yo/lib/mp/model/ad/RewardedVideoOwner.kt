/*
 * Holds one rewarded video of the default ad service (YoAdvertisingAccess.advertising) for a unit
 * id. load asks the service for one and fires onAdLoaded or onAdLoadError (with the error code);
 * the platform subclass shows it, sets rewarded and fires onRewarded and onAdClosed.
 */
package yo.lib.mp.model.ad

import ads.RewardedAd
import rs.core.event.Signal
import rs.core.mpLog

open class RewardedVideoOwner(val admobUnitId: String) {
    val onAdLoaded = Signal<Any?>()
    val onAdLoadError = Signal<Any?>()
    val onRewarded = Signal<Any?>()
    val onAdClosed = Signal<Any?>()

    var rewardedAd: RewardedAd? = null

    /** Whether the user earned the reward during the last showing. */
    var rewarded = false

    var isLoading = false
        private set

    val isLoaded: Boolean
        get() = rewardedAd != null

    fun load() {
        check(!isLoading) { "Attempt to load while loading" }
        val service = checkNotNull(YoAdvertisingAccess.advertising)
        isLoading = true
        log("load")
        service.loadRewardedAd(admobUnitId, { ad ->
            isLoading = false
            rewardedAd = ad
            onAdLoaded.dispatch(null)
        }, { errorCode ->
            isLoading = false
            log("load error: code=$errorCode")
            onAdLoadError.dispatch(errorCode)
        })
    }

    fun loadIfRequired() {
        if (!isLoading && !isLoaded) load()
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    protected fun log(message: String) {
        mpLog(LOG_TAG, message)
    }

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }
}
