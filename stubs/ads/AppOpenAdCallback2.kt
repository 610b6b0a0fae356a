/*
 * Stand-in for the ad network's full-screen callback of a shown app-open ad.
 */
package ads

abstract class AppOpenAdCallback2 {
    open fun onAdOpened() {}

    open fun onAdClosed() {}

    open fun onFailedToShow(errorCode: Int) {}
}
