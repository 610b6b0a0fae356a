/*
 * Checks, under Robolectric, which result value the rewarded-video-with-fallback view model
 * reports through onFinish in four cases: a video shown and rewarded, a video closed without its
 * reward, a closed interstitial, and no ad within the wait. AdvertisingService answers loads and
 * ad callbacks on the main looper, so each test drives the looper with idle or idleFor before it
 * checks results. failLoads picks the networks whose loads fail; it is a shared static, so
 * tearDown resets it.
 */
package yo.lib.mp.model.ad

import M5.AdvertisingService
import M5.ServiceFactory
import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class RewardedVideoWithFallbackViewModelTest {
    private lateinit var activity: Activity
    private lateinit var owner: AndroidRewardedVideoOwner
    private lateinit var viewModel: RewardedVideoWithFallbackViewModel
    private val results = mutableListOf<Int>()

    @Before
    fun setUp() {
        // Setup waits for the remote config to report loaded, and only then sets up advertising on
        // the shared YoModel.ad.
        waitUntil { YoModel.remoteConfig.isLoaded }
        YoModel.ad.setupAdvertising(ServiceFactory())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        owner = YoModel.ad.rewardedVideoOwner as AndroidRewardedVideoOwner
        viewModel = RewardedVideoWithFallbackViewModel()
        // Each finish appends its result value, so results holds one entry per finished request;
        // every test expects exactly one, or none.
        viewModel.onFinish.add { results += it.result.value }
        // Whenever the view model asks for the rewarded video, the owner shows it at once on the
        // activity built above.
        viewModel.onShowRewardedVideo.add { owner.showAd(activity) }
    }

    @After
    fun tearDown() {
        // A failLoads value left over from one test would make the next test's loads fail too.
        AdvertisingService.failLoads = ""
    }

    /**
     * Runs every task queued on the main looper, which is where the load answers and ad callbacks
     * arrive.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun videoLoadedDuringTheWaitIsShownAndRewarded() {
        // Nothing is preloaded: show starts the wait, the load answers during idle, and the shown
        // video grants its reward, giving 1.
        viewModel.show()
        idle()
        assertEquals(listOf(1), results)
    }

    @Test
    fun closeWithoutTheRewardReportsClosed() {
        owner.load()
        idle()
        // With the show listener removed, nothing shows the loaded video, and dispatching
        // onAdClosed by hand stands for a close before any reward, giving 2.
        viewModel.onShowRewardedVideo.removeAll()
        viewModel.show()
        owner.onAdClosed.dispatch(null)
        assertEquals(listOf(2), results)
    }

    @Test
    fun closedInterstitialEndsTheRequest() {
        // AdMob loads fail while show starts, so the rewarded video cannot load. failLoads is
        // cleared before the test loads and shows the interstitial itself, and that close must end
        // the request with 3.
        AdvertisingService.failLoads = "admob"
        val interstitial = YoModel.ad.interstitialOwner as AndroidInterstitialOwner
        viewModel.show()
        AdvertisingService.failLoads = ""
        interstitial.load()
        idle()
        interstitial.showAd(activity)
        idle()
        assertEquals(listOf(3), results)
    }

    @Test
    fun noAdWithinTheWaitReportsNoAd() {
        AdvertisingService.failLoads = "*"
        viewModel.show()
        // Every network fails. After 9 s nothing has been reported, and one more second brings 4,
        // so the wait ends after 9 s and by 10 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(emptyList<Int>(), results)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(4), results)
    }
}
