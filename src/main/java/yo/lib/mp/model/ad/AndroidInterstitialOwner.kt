/*
 * Shows the owner's loaded interstitial on an Activity; the check throws IllegalStateException
 * when wasLoaded is false.
 */
package yo.lib.mp.model.ad

import android.app.Activity

class AndroidInterstitialOwner(admobUnitId: String) : InterstitialOwner(admobUnitId) {

    /**
     * Show currently loaded ad.
     */
    fun showAd(activity: Activity) {
        check(wasLoaded) { "interstitial is null, InterstitialOwner disposed" }
        interstitial!!.show(activity)
    }

}
