/*
 * Stand-in for a loaded interstitial: show opens it and closes it again on the main thread,
 * calling onClosed; nothing is drawn.
 */
package ads

import M5.AdvertisingService
import android.app.Activity

class InterstitialAd(val unitId: String) {
    var onClosed: (() -> Unit)? = null

    fun show(activity: Activity) {
        AdvertisingService.post { onClosed?.invoke() }
    }
}
