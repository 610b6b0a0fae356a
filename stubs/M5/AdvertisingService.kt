/*
 * Stand-in for one ad network's service (AdMob, Yandex, myTarget, Huawei): nothing is fetched.
 * A load answers on the main thread a moment later, with an ad or with error 3 (no fill) when
 * failLoads names the network ("*" = every network; the system property yo.ads.failLoads sets the
 * start value). A shown ad opens and then closes at once; a rewarded video grants its reward first.
 */
package M5

import ads.AdProviderType
import ads.InterstitialAd
import ads.RewardedAd
import android.os.Handler
import android.os.Looper
import rs.lib.ad.IAndroidAdvertising

open class AdvertisingService(val networkId: String) : IAndroidAdvertising {

    /** The app-open ad source of this network, one per service. */
    val appOpenAdProvider = AdProviderType(networkId, this)

    fun loadInterstitial(unitId: String, onLoaded: (InterstitialAd) -> Unit, onError: (Int) -> Unit) =
        answer({ onLoaded(InterstitialAd(unitId)) }, onError)

    fun loadRewardedAd(unitId: String, onLoaded: (RewardedAd) -> Unit, onError: (Int) -> Unit) =
        answer({ onLoaded(RewardedAd(unitId)) }, onError)

    internal fun answer(onLoaded: () -> Unit, onError: (Int) -> Unit) {
        val fail = failLoads.split(",").any { it.trim() == "*" || it.trim() == networkId }
        post { if (fail) onError(ERROR_NO_FILL) else onLoaded() }
    }

    companion object {
        const val ERROR_NO_FILL = 3

        /** Network ids whose loads fail, comma separated; "*" = all; empty = every load succeeds. */
        @JvmField
        var failLoads: String = System.getProperty("yo.ads.failLoads", "")

        internal fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
