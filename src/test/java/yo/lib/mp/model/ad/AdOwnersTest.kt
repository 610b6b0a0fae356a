/*
 * Exercises the app-open and interstitial ad owners with the advertising service built by
 * ServiceFactory, whose loads fail for the providers named in AdvertisingService.failLoads; tests
 * use "*" where every load should fail. setUp waits for the remote config, sets up advertising and
 * creates a plain activity to show ads in. tearDown empties the failure list and removes the
 * forced-Russian property, so later tests load normally.
 */
package yo.lib.mp.model.ad

import M5.AdvertisingService
import M5.ServiceFactory
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class AdOwnersTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        waitUntil { YoModel.remoteConfig.isLoaded }
        YoModel.ad.setupAdvertising(ServiceFactory())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        AdvertisingService.failLoads = ""
        System.clearProperty("yo.ads.forcedRussian")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the active network to Wi-Fi in the given state. Only when connecting does it call
     * onAvailable on each registered network callback, so owners waiting on a callback are told
     * the network is back.
     */
    private fun setConnected(connected: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, connected))
        if (connected) shadowOf(manager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    @Test
    fun appOpenAdLoadsShowsAndStartsTheNextLoadOnClose() {
        val owner = AndroidAppOpenAdOwner("unit")
        owner.load()
        idle()
        assertTrue(owner.isLoadedUnexpired)
        var closed = false
        var loadingAtClose = false
        // Records isLoading at the moment the ad closes, proving the next load has already begun
        // by then.
        owner.onAdClosed.add { loadingAtClose = owner.isLoading }
        owner.showAd(activity, { closed = true }, { throw AssertionError("failed to show") })
        idle()
        assertTrue(closed)
        assertTrue(loadingAtClose)
        // After idling, that next load has completed, so the owner holds a loaded ad again.
        assertTrue(owner.isLoadedUnexpired)
    }

    @Test
    fun appOpenLoadFallsBackToTheNextProvider() {
        // Forcing Russian origin and rebuilding advertising makes the provider named in failLoads
        // the first one tried. Its failure is reported once, with code 3, and the owner ends up on
        // the next provider.
        System.setProperty("yo.ads.forcedRussian", "true")
        YoModel.ad.setupAdvertising(ServiceFactory())
        AdvertisingService.failLoads = "yandex"
        val owner = AndroidAppOpenAdOwner("unit")
        val errors = mutableListOf<Int>()
        owner.onAdLoadError.add { errors += it }
        owner.load()
        idle()
        assertEquals(listOf(3), errors)
        assertEquals("myTarget", owner.currentAdProvider!!.id)
        assertTrue(owner.isLoadedUnexpired)
    }

    @Test
    fun appOpenLoadRetriesAfterAFailedRoundAndWaitsForTheNetwork() {
        AdvertisingService.failLoads = "*"
        val owner = AndroidAppOpenAdOwner("unit")
        owner.load()
        idle()
        assertFalse(owner.isLoading)
        AdvertisingService.failLoads = ""
        // With failures switched off, 5 s of looper time is enough for the retry after the failed
        // round to load an ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(owner.isLoadedUnexpired)

        AdvertisingService.failLoads = "*"
        val offline = AndroidAppOpenAdOwner("unit")
        setConnected(false)
        offline.load()
        idle()
        // Offline, a failed load leaves the owner waiting for the connection; after reconnecting
        // and idling, the load succeeds.
        assertTrue(offline.isWaitingForConnectionToLoad)
        AdvertisingService.failLoads = ""
        setConnected(true)
        idle()
        assertTrue(offline.isLoadedUnexpired)
    }

    @Test
    fun interstitialShowsWhenLoadedAndRefusesWhenNot() {
        val owner = YoModel.ad.interstitialOwner as AndroidInterstitialOwner
        // Showing before any load throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { owner.showAd(activity) }
        owner.load()
        idle()
        owner.showAd(activity)
        idle()
        // After showing, wasLoaded is false, so a shown interstitial counts as used up.
        assertFalse(owner.wasLoaded)
    }

    @Test
    fun appOpenLoadTaskEndsWithTheLoadOrWithItsError() {
        val task = AppOpenAdLoadTask(AndroidAppOpenAdOwner("unit"))
        task.start()
        idle()
        assertTrue(task.isSuccess)

        AdvertisingService.failLoads = "*"
        // A 3000 ms timeout bounds the failing task, which ends unsuccessful with an error titled
        // errorCode=3, the same code the fallback test receives.
        val failing = AppOpenAdLoadTask(AndroidAppOpenAdOwner("unit")).apply { timeoutMs = 3000 }
        failing.start()
        idle()
        assertFalse(failing.isSuccess)
        assertEquals("errorCode=3", failing.error!!.title)
    }
}
