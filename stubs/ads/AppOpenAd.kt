/*
 * Stand-in for a loaded app-open ad: show opens it and closes it again on the main thread; nothing
 * is drawn. An ad shows once; a second show fails with code 1.
 */
package ads

import M5.AdvertisingService
import android.app.Activity

class AppOpenAd(val unitId: String) {
    private var callback: AppOpenAdCallback2? = null
    private var wasShown = false

    fun setFullScreenContentCallback(callback: AppOpenAdCallback2?) {
        this.callback = callback
    }

    fun show(activity: Activity) {
        val shownBefore = wasShown
        wasShown = true
        AdvertisingService.post {
            val callback = callback ?: return@post
            if (shownBefore) {
                callback.onFailedToShow(1)
                return@post
            }
            callback.onAdOpened()
            callback.onAdClosed()
        }
    }
}
