/*
 * Shows a loaded app-open ad on an Activity and routes its full-screen callbacks back to the
 * owner. On close it drops the shown ad, runs the caller's onClose, starts loading the next ad and
 * then fires onAdClosed, so listeners see a reload already in progress.
 */
package yo.lib.mp.model.ad

import android.app.Activity

import ads.AppOpenAdCallback2

class AndroidAppOpenAdOwner(admobUnitId: String) : AppOpenAdOwner(admobUnitId) {

    fun showAd(activity: Activity, onClose: () -> Unit, onFailedToShow: () -> Unit) {
        // checkNotNull throws IllegalStateException when no ad is held, so call this only after a
        // successful load.
        val ad = checkNotNull(ad)
        val adCallback = object : AppOpenAdCallback2() {

            override fun onAdClosed() {
                log("onAppOpenAdClosed")
                this@AndroidAppOpenAdOwner.ad = null
                onClose()
                load()
                this@AndroidAppOpenAdOwner.onAdClosed.dispatch()
            }

            override fun onAdOpened() {
                log("onAppOpenAdOpened")
            }

            override fun onFailedToShow(errorCode: Int) {
                onFailedToShow.invoke()
            }
        }
        // The callback is set before show so that close and failure events reach this owner.
        ad.setFullScreenContentCallback(adCallback)
        ad.show(activity)
    }
}
