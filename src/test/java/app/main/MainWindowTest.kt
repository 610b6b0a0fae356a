/*
 * Drives the whole app through a Robolectric MainActivity and checks its MainWindow. The tests
 * cover preload, frame timing and pause, weather from an in-process server, night and rain at a
 * home set by system property, location changes, random landscapes, the debug panel and ads. start
 * builds and sets up the activity, keeps its controller for the lifecycle steps the tests take,
 * and waits until the window has preloaded; idleUntil and idleFor run the main looper between
 * steps. Tests that start servers or set system properties undo them in finally blocks, and
 * tearDown destroys the activity unless a test has already done so.
 */
package app.main

import android.app.AlertDialog
import android.os.Looper
import app.level.VillageArena
import android.widget.FrameLayout
import app.window.AndroidWindow
import android.widget.EditText
import app.level.VillageLandscape
import arena.script.EventBus
import engine.Engine
import java.time.Duration
import kotlin.math.PI
import landscape.audio.FarmLandscape
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MovieClip
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.LandscapeManager
import app.window2.AppWindow
import creature.GaitScript
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.activity.MainFragment
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import server.landscape.LandscapeServer
import server.weather.WeatherServer
import yo.app.R
import yo.core.location.LocationInfo
import yo.core.location.LocationInfoCollection
import yo.app.view.ads.PopupAdController
import yo.core.options.Options
import yo.core.options.SessionOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel
import yo.lib.mp.model.options.AdsSettings

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    /**
     * Set only by start; tearDown reads it, so start must have run before a test ends.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainWindow {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The window is taken from the MainFragment in the main content container; any other
        // fragment there fails the cast.
        val win = (controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment).win
        // Waits at most the 10 s of idleUntil; on timeout the window is returned unpreloaded, and
        // the callers' assertions catch that.
        idleUntil { win.preloaded }
        return win
    }

    private fun fragment() = controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment

    /** Runs the main looper until done() holds (background work may finish meanwhile), at most 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        // The limit is wall-clock time, not looper time, since background work needs real time to
        // finish.
        val end = System.currentTimeMillis() + 10000
        while (true) {
            // Running the looper before the check lets a condition already met by posted tasks end
            // the loop without sleeping; on timeout the loop returns silently, so the caller's
            // assertion reports the failure.
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            // A short real sleep gives background threads room between looper runs.
            Thread.sleep(10)
        }
    }

    /** The user leaves the app and comes back (the activity stops and restarts). */
    private fun leaveAndComeBack() {
        // Idling after the stop lets the work that the stop posted run before the restart.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Test-only: the store reports an unlimited purchase (the billing stand-in never does). */
    private fun setUnlimited(unlimited: Boolean) {
        // Writes the private purchases field on the shared YoModel.billingModel by reflection, so
        // the change outlives the activity and has to be undone.
        val purchases = BillingModel::class.java.getDeclaredField("purchases")
        purchases.isAccessible = true
        purchases.set(YoModel.billingModel, if (unlimited) listOf("unlimited") else emptyList<String>())
    }

    @After
    fun tearDown() {
        // Skips activities that a test has already destroyed.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Fails with a cast error unless the scene's landscape content is the village.
     */
    private fun village(win: MainWindow): VillageArena = (win.glView.scene.landscape.content as VillageLandscape).arena

    /**
     * Advances the main looper's clock by the given seconds, running every task that falls due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Starts the window at home on the equator (time zone +1 h) where the weather server has it rain
     * this hour, with the server in-process.
     */
    private fun inTheRain(test: (MainWindow) -> Unit) {
        // Port 0 asks for a free port; the port actually chosen is read from the server's address
        // below.
        val server = WeatherServer.start(0)
        // Hours since the epoch, divided by 5, are taken from pi/2, and the double modulo keeps
        // the result in [0, 2pi) even when the difference is negative; dividing by 0.3 then gives
        // a value between 0 and about 20.9 for the home's fourth field.
        val x = ((PI / 2 - System.currentTimeMillis() / 3600000L / 5.0) % (2 * PI) + 2 * PI) % (2 * PI)
        System.setProperty("yo.home", "rainy|Rainy|0.0|${x / 0.3}|10|60")
        System.setProperty("yo.weatherServer", "http://127.0.0.1:${server.address.port}")
        try {
            // The properties are set before start, so the window reads them as it starts; they are
            // cleared and the server is stopped even if the test fails.
            test(start())
        } finally {
            System.clearProperty("yo.home")
            System.clearProperty("yo.weatherServer")
            server.stop(0)
        }
    }

    /** "Update weather", as the menu does it, until the landscapes' context has the weather. */
    private fun updateWeather(win: MainWindow): LandscapeContext {
        // The landscape host must already have a context; checkNotNull fails otherwise.
        val context = checkNotNull(win.glView.scene.landscapeHost.context)
        win.weatherController.updateWeather()
        // Returns once the weather is on the context, or after the 10 s limit with it still null.
        idleUntil { context.weather != null }
        return context
    }

    @Test
    fun startShowsTheLandscapeAfterPreload() {
        val win = start()
        assertTrue(win.preloaded)
        assertEquals("2648110", win.model.location.resolvedId)
        // The surface view's text shows the current landscape's id.
        assertEquals(win.glView.scene.landscape.info.id, win.stageView.surfaceView.text.toString())
        assertTrue(win.glView.scene.landscape.isInitialised)
        assertFalse(win.glView.scene.landscapeHost.isPaused)
        assertEquals(0, win.glView.playController.pauseCount)
    }

    @Test
    fun framesMoveTheVillageWhileTheWindowPlaysStopOnPauseAndDestroyDisposesIt() {
        val win = start()
        val arena = village(win)
        val time = Engine.time()
        // Three seconds of looper time must move the engine clock by at least 2900 ms, leaving 100
        // ms of slack.
        idleFor(3)
        assertTrue(Engine.time() - time >= 2900)
        controller.pause()
        val pausedAt = Engine.time()
        idleFor(3)
        // While the activity is paused, the engine clock stays exactly where it stopped.
        assertEquals(pausedAt, Engine.time())
        controller.stop().destroy()
        // Destroying the activity disposes both the village arena and its landscape.
        assertTrue(arena.isDisposed)
        assertTrue(win.glView.scene.landscape.isDisposed)
    }

    @Test
    fun rainyDownloadReachesTheVillageWithTheLocationsSeasonAndLocalTime() = inTheRain { win ->
        val rains = ArrayList<String>()
        // The listener records each rain event's name; exactly one event is expected after the
        // download and nine more seconds.
        village(win).eventBus.subscribe("rain", EventBus.EventListener { rains.add(it.name) })
        val context = updateWeather(win)
        assertTrue(context.weather!!.isRain())
        idleFor(9)
        assertEquals(listOf("rain"), rains)
        val now = System.currentTimeMillis()
        assertEquals(win.model.location.weather.season(now), context.getSeasonInfo().getSeasonId())
        // The local hour is the time of day at a +1 h offset, within 0.05 h; at 23:30 UTC, adding
        // an hour and taking the result modulo a day gives 0:30, that is 0.5.
        assertEquals(Math.floorMod(now + 3600000L, 86400000L) / 3600000f, context.getModel().moment.getLocalHour(), 0.05f)
    }

    @Test
    fun aHomeAtNightHasTheSunDownAndTheChickensIn() {
        // At 4 min per degree (240000 ms), the elapsed time of the UTC day becomes the west
        // longitude where local solar time is midnight; at 06:00 UTC that is -90.
        val lon = -(System.currentTimeMillis() % 86400000L) / 240000.0 // local solar midnight
        // Longitudes below -180 wrap by 360 into range; at 18:00 UTC, -270 becomes 90.
        System.setProperty("yo.home", "night|Night|0.0|${if (lon < -180) lon + 360 else lon}|10|0")
        try {
            val arena = village(start())
            // At night the sun must be more than 6 degrees below the horizon, and no chicken may
            // be visible.
            assertTrue(arena.landscape.context.getModel().getSun().position.elevation < -6.0)
            assertTrue(arena.chickenFlock.chickens.none { it.isVisible })
        } finally {
            System.clearProperty("yo.home")
        }
    }

    @Test
    fun rainyDownloadMovesTheFarmsWindsock() = inTheRain { win ->
        win.glAtomicSelectLandscape(LandscapeManager.DEFAULT_LANDSCAPE_ID.substringBeforeLast('.') + ".farm", true)
        // The farm's id is the default id with its last dot-separated part replaced by farm; the
        // test then waits for the scene's content to become the FarmLandscape.
        idleUntil { win.glView.scene.landscape.content is FarmLandscape }
        val farm = win.glView.scene.landscape.content as FarmLandscape
        updateWeather(win)
        // The windsock clip, found by its path in the farm's layers, must be playing once the
        // rainy weather has arrived.
        assertTrue((DisplayUtil.findChild(farm.layers.getContainer(), "yard_mc/sock_mc") as MovieClip).isPlaying)
    }

    @Test
    fun aLongPauseRelaunchesTheVillageAndAShortOneDoesNot() {
        val win = start()
        val arena = village(win)
        idleUntil { arena.grandpa.getCurrentScript() != null }
        val script = checkNotNull(arena.grandpa.getCurrentScript())
        val host = win.glView.scene.landscapeHost
        controller.pause().stop()
        idleUntil { host.isPaused }
        controller.restart().resume()
        idleUntil { !host.isPaused }
        // After a short stop and restart, grandpa keeps the very same script object.
        assertSame(script, arena.grandpa.getCurrentScript())
        controller.pause().stop()
        idleUntil { host.isPaused }
        // Moving the disappear time 400 s back makes the second stop count as long, so the resume
        // cancels the old script and starts a new one.
        arena.landscape.disappearTime -= 400_000L
        controller.restart().resume()
        idleUntil { !host.isPaused }
        assertTrue(script.isCancelled)
        assertNotSame(script, arena.grandpa.getCurrentScript())
    }

    @Test
    fun stopAndStartStopAndRestartTheContent() {
        val win = start()
        controller.pause().stop()
        idleUntil { win.glView.scene.landscapeHost.isPaused }
        assertTrue(win.glView.scene.landscapeHost.isPaused)
        // A stop adds one pause and a start removes it; the surface view pauses and resumes along
        // with them.
        assertEquals(1, win.glView.playController.pauseCount)
        assertFalse(win.stageView.surfaceView.isResumed)
        controller.start().resume()
        idleUntil { !win.glView.scene.landscapeHost.isPaused }
        assertEquals(0, win.glView.playController.pauseCount)
        assertTrue(win.stageView.surfaceView.isResumed)
    }

    @Test
    fun comingBackAfterALongTimeGoesBackHome() {
        val win = start()
        val lm = YoModel.locationManager
        // London is put in the collection first, so selecting its id resolves.
        LocationInfoCollection.put(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
        lm.selectLocation("2643743", false)
        lm.apply()
        idleUntil { win.model.location.id == "2643743" }
        controller.pause().stop()
        // A background time 130 s in the past makes the next start go back to #home.
        SessionOptions.backgroundTime = System.currentTimeMillis() - 130000L
        controller.start().resume()
        idleUntil { win.model.location.id == "#home" }
        assertEquals("#home", lm.selectedId)
    }

    @Test
    fun weatherIsDownloadedOnAFirstStartAndOnEntry() {
        val server = WeatherServer.start(0)
        // The README's address, as written.
        System.setProperty("yo.weatherServer", "http://127.0.0.1:${server.address.port}/")
        try {
            val win = start()
            val weather = win.model.location.weather
            val current = weather.current
            // A first start has no weather: the loaded location downloads it, and the weather dialog shows it.
            idleUntil { current.record != null && weather.forecast.intervals.isNotEmpty() }
            // The weather dialog's message must contain a degree sign, showing that a temperature
            // arrived.
            fragment().openWeather()
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("°"))
            val stale = System.currentTimeMillis() - 3600000L
            // Overwrites the current weather with a server document stamped an hour ago, so the
            // stored weather is old on entry.
            current.readJson(Json.parseToJsonElement(WeatherServer.currentDocument(51.4779, -0.0015, stale)).jsonObject)
            // A pause and resume counts as an entry and must download again; a download time more
            // than 1 s after the stale stamp shows that it did.
            controller.pause().resume()
            idleUntil { current.lastDownloadTime > stale + 1000 }
            assertTrue(current.lastDownloadTime > stale + 1000)
        } finally {
            System.clearProperty("yo.weatherServer")
            server.stop(0)
        }
    }

    @Test
    fun findAPlaceSwitchesTheWindowItsWeatherAndTheLocationBar() {
        // London must be known before the search runs, so the result item resolves.
        LocationInfoCollection.put(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
        val win = start()
        fragment().openLocationSearch()
        val search = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(search).view as EditText).setText("London")
        // The search dialog's view is its text field; after the positive button is pressed, the
        // looper runs the search, and the first item of the next dialog is chosen.
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val bar = win.glView.ui.mainScreen.locationBar
        // Both the window's location and the location bar must switch, and the bar must have
        // stopped loading.
        idleUntil { win.model.location.id == "2643743" && bar.locationId == "2643743" }
        assertEquals("2643743", win.model.location.id)
        assertEquals("London", win.model.location.weather.location.name)
        assertEquals("2643743", bar.locationId)
        assertFalse(bar.isLoading)
    }

    @Test
    fun aStartWithTheRandomLandscapeOpensOneFromTheServer() {
        // The in-process landscape server offers one landscape, 634, under /l.
        val server = LandscapeServer.start(0, listOf("634"))
        System.setProperty("yo.landscapeServer", "http://127.0.0.1:${server.address.port}/l")
        try {
            // Choosing #random makes the start fetch a landscape from the server, whose full URL
            // then becomes both the landscape id and the random controller's current id.
            Options.edit { putString("landscape_selectedId", "#random") }
            val win = start()
            val id = "http://127.0.0.1:${server.address.port}/l/634"
            idleUntil { win.glView.scene.landscape.info.id == id }
            assertEquals(id, win.glView.scene.landscape.info.id)
            assertEquals(id, YoModel.landscapeManager.randomController.currentId)
        } finally {
            System.clearProperty("yo.landscapeServer")
            server.stop(0)
        }
    }

    @Test
    fun debugPanelOffersTheVillageActivitiesAndStartsTheChosenOne() {
        val win = start()
        val arena = (win.glView.scene.landscape.content as VillageLandscape).arena
        idleUntil { arena.horse.isLoaded }
        win.requireDebugPanel().open()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog lists ACTIVITY_IDS in order, so the index of horse_run picks its item; the
        // horse must switch to a GaitScript at once.
        shadowOf(dialog).clickOnItem(VillageLandscape.ACTIVITY_IDS.indexOf("horse_run"))
        assertTrue(arena.horse.getCurrentScript() is GaitScript)
    }

    @Test
    fun appOpenAdShowsOnReturnAfterTheDisplayTimeoutOnce() {
        val win = start()
        // Remote config turns app-open ads on before the first leave.
        Options.edit { putString("remoteConfig_json", """{"app_open_ads":"true"}""") }
        val owner = YoModel.ad.appOpenOwner!!
        var shown = 0
        owner.onAdClosed.add { shown++ }
        // The first leave shows a post-splash ad (none shown yet) and starts the app-open load.
        controller.pause().stop()
        // Motion control is off while the activity is stopped and on again after it resumes.
        assertFalse(win.stageView.motionController.isEnabled)
        controller.restart().resume()
        assertTrue(win.stageView.motionController.isEnabled)
        idleUntil { owner.isLoadedUnexpired }
        val before = shown
        // Moving the post-splash display timestamp 3601 s back puts it over an hour ago, so the
        // next return shows exactly one ad.
        Options.edit { putLong("ads_psiDisplayTimestamp", System.currentTimeMillis() - 3601000L) }
        leaveAndComeBack()
        assertEquals(before + 1, shown)
        // A second return straight after shows no further ad, and no native window is opened.
        leaveAndComeBack()
        assertEquals(before + 1, shown)
        assertEquals(0, win.nativeWindowCounter)
    }

    @Test
    fun bannerStartsAfterPreloadForAFreeLicenceOnly() {
        val banner = start().adBannerController!!
        assertTrue(banner.isStarted && banner.isEnabled)
        // The first activity is destroyed before the second start, so tearDown later deals only
        // with the second controller.
        controller.pause().stop().destroy()
        setUnlimited(true)
        try {
            // With the unlimited purchase set, the second window's banner is disabled; the
            // purchase is cleared even on failure, because the billing model is shared.
            assertFalse(start().adBannerController!!.isEnabled)
        } finally {
            setUnlimited(false)
        }
    }

    @Test
    fun popupAdIsAskedOnEntryAndTheMarginLaidOutOnResume() {
        val win = start()
        // Reads the window's private popupAdController by reflection.
        val field = AndroidWindow::class.java.getDeclaredField("popupAdController")
        field.isAccessible = true
        val popup = field.get(win) as PopupAdController
        // The popup ad must be asked for once on entry.
        idleUntil { popup.showCount == 1 }
        assertEquals(1, popup.showCount)
        // No post-splash ad is due on this leave, so the count is the popup's alone.
        AdsSettings.INSTANCE.timestampPsiDisplay()
        // setInsets(0, 48) must give the container a bottom margin of 48 after the resume, while
        // the return adds exactly one more popup request.
        win.setInsets(0, 48)
        leaveAndComeBack()
        assertEquals(2, popup.showCount)
        assertEquals(48, (win.container.layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }
}
