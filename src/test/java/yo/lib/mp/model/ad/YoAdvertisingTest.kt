/*
 * Checks the ad setup of YoModel.ad. It covers the provider queue, with and without the forced
 * Russian setting, and the app-open load that starts when the remote config turns app-open ads on.
 * It also checks how unit ids map for each network. The Russian setting is read from the
 * yo.ads.forcedRussian system property, so tearDown clears that property for later tests.
 */
package yo.lib.mp.model.ad

import M5.ServiceFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.core.options.Options
import yo.lib.mp.model.YoAdvertising
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class YoAdvertisingTest {
    @Before
    fun setUp() {
        waitUntil { YoModel.remoteConfig.isLoaded }
    }

    @After
    fun tearDown() {
        System.clearProperty("yo.ads.forcedRussian")
    }

    @Test
    fun setupComposesTheProviderQueueAndStartsTheAppOpenLoad() {
        val ad = YoModel.ad
        // The config JSON is stored in Options before setupAdvertising, so app-open ads are
        // already on when the setup runs.
        Options.edit { putString("remoteConfig_json", """{"app_open_ads":"true"}""") }
        ad.setupAdvertising(ServiceFactory())
        // The consent controller is requested before the check, and the app-open owner must
        // already be loading after it.
        ad.requestConsentController()
        assertTrue(ad.appOpenOwner!!.isLoading)
        assertFalse(ad.toUseRussianNetwork)
        assertEquals(listOf("admob"), ad.composeAdProviderQueue().map { it.networkId })

        // Setting the property and calling setupAdvertising again reconfigures the same
        // YoModel.ad: the queue becomes yandex, then myTarget, in place of admob.
        System.setProperty("yo.ads.forcedRussian", "true")
        ad.setupAdvertising(ServiceFactory())
        assertTrue(ad.toUseRussianNetwork)
        assertEquals(listOf("yandex", "myTarget"), ad.composeAdProviderQueue().map { it.networkId })
    }

    @Test
    fun unitIdsResolvePerNetwork() {
        val ad = YoModel.ad
        assertEquals("demo-banner-yandex", ad.resolveUnitId("yandex", YoAdvertising.ADMOB_BANNER_ID))
        assertEquals("380512", ad.resolveUnitId("myTarget", YoAdvertising.ADMOB_BANNER_ID))
        assertEquals(YoAdvertising.HUAWEI_INTERSTITIAL_ID, ad.resolveUnitId("huawei", YoAdvertising.ADMOB_INTERSTITIAL_ID))
        assertEquals(YoAdvertising.ADMOB_BANNER_ID, ad.resolveUnitId("admob", YoAdvertising.ADMOB_BANNER_ID))
        // myTarget maps the AdMob banner id but not the interstitial id. An id with no mapping
        // throws IllegalStateException, while admob returns the id unchanged.
        assertThrows(IllegalStateException::class.java) { ad.resolveUnitId("myTarget", YoAdvertising.ADMOB_INTERSTITIAL_ID) }
    }
}
