/*
 * Stand-in for the ad network's app-open load callback: one of the two calls per load.
 */
package ads

interface AppOpenAdLoadCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(errorCode: Int)
}
