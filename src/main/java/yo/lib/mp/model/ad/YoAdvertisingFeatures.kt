/*
 * Builds the ad owners and the consent controller used by the ad model. Each owner is bound to one
 * fixed unit id constant, and several draw on the advertising instance from AdvertisingProvider.
 */
package yo.lib.mp.model.ad

import advertising.AdvertisingAdapter
import consent.ConsentController
import rs.lib.ad.IAndroidAdvertising

object YoAdvertisingFeatures {
    private const val PROD_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID"

    private const val PROD_REWARDED_VIDEO_UNIT_ID = "YOUR_REWARDED_VIDEO_AD_UNIT_ID"

    private const val PROD_SPLASH_AD_UNIT_ID = "YOUR_SPLASH_AD_UNIT_ID"


    //App Open AdMob ID
    private const val PROD_APP_OPEN_AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID"

    fun createInterstitialOwner(): InterstitialOwner {
        val unitId = PROD_INTERSTITIAL_UNIT_ID
        return AndroidInterstitialOwner(unitId)
    }

    fun createRewardedVideoOwner(): RewardedVideoOwner {
        val unitId = PROD_REWARDED_VIDEO_UNIT_ID
        return AndroidRewardedVideoOwner(unitId)
    }

    fun createConsentController(): ConsentController {
        // The cast throws ClassCastException if YoAdvertisingAccess returns anything that is not
        // IAndroidAdvertising.
        return ConsentController(YoAdvertisingAccess.advertising as IAndroidAdvertising, YoAdvertisingAccess.advertising)
    }

    fun createNativeSplashAdOwner(): NativeSplashAdOwner {
        val unitId = PROD_SPLASH_AD_UNIT_ID
        // Unlike the other owners, the splash owner also gets the provider's advertising, wrapped
        // in an AdvertisingAdapter.
        return NativeSplashAdOwner(AdvertisingAdapter(YoAdvertisingAccess.advertising), unitId)
    }

    //AppOpen ad
    fun createAppOpenAdOwner(): AppOpenAdOwner {
        val unitId = PROD_APP_OPEN_AD_UNIT_ID
        return AndroidAppOpenAdOwner(unitId)
    }


}
