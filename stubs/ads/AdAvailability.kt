/*
 * Stand-in for the ad SDK's availability check: native (and post-splash) ads are on unless the
 * system property yo.ads.nativeAds is "false".
 */
package ads

object AdAvailability {
    fun isNativeAdsEnabled(): Boolean = System.getProperty("yo.ads.nativeAds", "true").toBoolean()
}
