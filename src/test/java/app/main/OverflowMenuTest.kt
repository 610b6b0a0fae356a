/*
 * Drives MainActivity under Robolectric through its overflow menu popup and checks what each list
 * item and popup button opens: dialogs, started intents, fragments, landscape changes and guide
 * dialogs. Every test calls start(), which sets the controller and fragment fields the helpers use
 * and waits until the main window has preloaded. The helpers work as a chain: openMenu taps the
 * menu button, ids reads the list adapter, and tapItem uses both, then idles the looper. System
 * properties set by the class and per-test hooks mark a developer build and point the radar and
 * weather servers at local addresses. tearDown clears those properties and resets MpLogger.rd, so
 * no test leaks state into the next.
 */
package app.main

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import android.widget.PopupWindow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rs.core.MpLogger
import server.weather.WeatherServer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.app.R
import yo.core.options.ServerOptions
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import android.app.Activity
import app.landscape.water.PondLandscape
import app.level.VillageLandscape
import creature.GaitScript

@RunWith(RobolectricTestRunner::class)
class OverflowMenuTest {
    /**
     * Set only by start(). tearDown reads it, so a test that never calls start() fails in tearDown
     * with an uninitialized lateinit error.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var fragment: MainFragment
    /**
     * This is a getter, so it is evaluated on each use. It returns the application's shadow, which
     * records started activities and the latest popup window.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    companion object {
        /** A developer build, as the start command makes it: the app turns MpLogger.rd on at its start. */
        @JvmStatic
        @BeforeClass
        fun developerBuild() {
            System.setProperty("yo.developer", "true")
        }

        // Runs once after all tests in the class, undoing the property set by developerBuild.
        @JvmStatic
        @AfterClass
        fun end() {
            System.clearProperty("yo.developer")
        }
    }

    @Before
    fun setUp() {
        // Set before each test because tearDown clears it. It is set here rather than in start()
        // so that it is already in place when the activity is built.
        System.setProperty("yo.radarServer", "http://127.0.0.1:9/")
    }

    @After
    fun tearDown() {
        // Drives the activity through the rest of its lifecycle in order. It runs before the
        // properties are cleared, while the app still sees them.
        controller.pause().stop().destroy()
        MpLogger.rd = false
        System.clearProperty("yo.radarServer")
        System.clearProperty("yo.weatherServer")
    }

    private fun start() {
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cast throws if the main_content container holds anything other than MainFragment.
        fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment
        idleUntil { fragment.win.preloaded }
    }

    /**
     * Alternates running the main looper's queued tasks with 10 ms sleeps, so work on other
     * threads can post its results back. It gives up silently after 10 s, which is why callers
     * assert the awaited condition again afterwards.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /** Taps the menu button and returns the popup it opened. */
    private fun openMenu(): PopupWindow {
        fragment.requireView().findViewById<Button>(R.id.menu_button).performClick()
        // checkNotNull throws IllegalStateException if the tap opened no popup. The popup must
        // also be showing.
        return checkNotNull(app.latestPopupWindow).also { assertTrue(it.isShowing) }
    }

    private fun list(popup: PopupWindow) = popup.contentView.findViewById<ListView>(R.id.overflow_menu_list)

    /**
     * Lists the ids of the adapter's items in display order, from position 0 to count minus 1.
     */
    private fun ids(popup: PopupWindow): List<String> {
        val adapter = list(popup).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as OverflowMenuViewModel.Item).id }
    }

    /**
     * Opens a fresh popup on every call. If the id is not in the list, indexOf gives -1 and the
     * getView call fails.
     */
    private fun tapItem(id: String, closes: Boolean = true) {
        val popup = openMenu()
        val list = list(popup)
        val position = ids(popup).indexOf(id)
        // Builds the row view through the adapter, as a real tap would, so the list's item click
        // listener receives a real view, position and id.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        // Runs the work the click posted before the popup's state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // With closes true the popup must have been dismissed. With false it must still be
        // showing.
        assertEquals(!closes, popup.isShowing)
    }

    /**
     * Fails if no AlertDialog has been shown yet.
     */
    private fun latestDialogTitle(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun menuButtonOpensThePopupWithItsButtonsAndItems() {
        // Applied before start(), so the menu built during start includes the notification entry.
        // Its URL is checked in the next test.
        YoModel.remoteConfig.applyDownloaded("""{"overflow_notification_url":"https://news.example/1"}""")
        start()
        val popup = openMenu()
        assertNotNull(popup.contentView.findViewById(R.id.refresh))
        // The whole list is compared, so adding, removing or reordering any item breaks this
        // assertion.
        assertEquals(
            listOf("update_weather", "radar", "location_search", "weather", "report_weather", "landscape", "store_shots", "video_capture",
                "wallpaper", "share", "rate", "buy_unlimited", "notification", "settings", "help", "debug_header", "test", "debug"),
            ids(popup),
        )
        // A header ignores taps and leaves the menu open.
        val list = list(popup)
        val header = ids(popup).indexOf("debug_header")
        list.performItemClick(list.adapter.getView(header, null, list), header, header.toLong())
        assertTrue(popup.isShowing)
        // A rotation closes it.
        val rotated = android.content.res.Configuration(fragment.resources.configuration)
        // Configuration orientation values 1 and 2 are portrait and landscape, so this flips
        // whichever one is current.
        rotated.orientation = if (rotated.orientation == 1) 2 else 1
        controller.configurationChange(rotated)
        assertTrue(!popup.isShowing)
    }

    @Test
    fun eachButtonAndItemReachesItsTarget() {
        YoModel.remoteConfig.applyDownloaded("""{"overflow_notification_url":"https://news.example/1"}""")
        start()
        // Maps each item id to the title of the dialog it should open. The "weather" entry expects
        // the current location's name.
        val dialogs = mapOf(
            "radar" to "Radar", "location_search" to "Find a place", "weather" to "Greenwich", "landscape" to "Landscapes",
            "store_shots" to "Store shots", "video_capture" to "Video capture", "settings" to "Settings", "debug" to "Debug",
            "buy_unlimited" to "Buy unlimited",
        )
        for ((id, title) in dialogs) {
            tapItem(id)
            // The id is passed as the assertion message, so a failure names the item.
            assertEquals(id, title, latestDialogTitle())
        }
        // The purchase goes to the billing stand-in, which stays unpaid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("The purchase was not made", ShadowToast.getTextOfLatestToast())
        // The licence must remain free after the failed purchase.
        assertTrue(YoModel.licenseManager.isFree)

        // Empties the started-activity queue, so each nextStartedActivity below returns only an
        // intent started by that tap.
        app.clearNextStartedActivities()
        val views = mapOf(
            "help" to "https://example.org/help", "rate" to "market://details?id=yo.app", "notification" to "https://news.example/1",
        )
        for ((id, url) in views) {
            // A direct rate leaves the menu open.
            tapItem(id, closes = id != "rate")
            assertEquals(id, url, app.nextStartedActivity.dataString)
            // Dismisses the popup that "rate" leaves open. For the other items the popup is
            // already closed.
            app.latestPopupWindow.dismiss()
        }
        tapItem("wallpaper")
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, app.nextStartedActivity.action)

        // A location is selected and applied before "report_weather" is tapped. The fragment with
        // tag "syvidex" is expected only after that.
        YoModel.locationManager.selectLocation("2648110", false)
        YoModel.locationManager.apply()
        tapItem("report_weather")
        assertNotNull(fragment.parentFragmentManager.findFragmentByTag("syvidex"))
        tapItem("test")
        assertNotNull(fragment.parentFragmentManager.findFragmentByTag("sign_in_dialog"))
        // Counts the dialogs shown so far, so any increase proves that share showed a new one.
        val shown = ShadowDialog.getShownDialogs().size
        tapItem("share")
        assertTrue(ShadowDialog.getShownDialogs().size > shown)

        // Alarm and surprise are buttons on the popup's content view, not list items, so they are
        // clicked directly rather than through tapItem.
        openMenu().contentView.findViewById<Button>(R.id.alarm).performClick()
        assertEquals(AlarmListActivity::class.java.name, app.nextStartedActivity.component!!.className)
        openMenu().contentView.findViewById<Button>(R.id.surprise).performClick()
        assertEquals("Surprise", latestDialogTitle())
    }

    @Test
    fun chosenServerIsSavedAndTheWeatherLoadsFromIt() {
        // Port 0 lets the system choose a free port. The test reads the chosen port from
        // server.address.
        val server = WeatherServer.start(0)
        // Set before start(), so the activity built there can pick up this server address.
        System.setProperty("yo.weatherServer", "http://127.0.0.1:${server.address.port}")
        try {
            start()
            tapItem("debug")
            // In the debug dialog, item 1 opens the "Server" list. The second clickOnItem(1) then
            // picks the second server in that list, whose host must end up in ServerOptions.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            assertEquals("Server", latestDialogTitle())
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            assertEquals("weatherhost.example", ServerOptions.getServer())

            val current = fragment.win.model.location.weather.current
            // The first start's weather has come; an hour-old document stands for it.
            idleUntil { current.record != null }
            // Replaces the current weather with a document stamped 3,600,000 ms (one hour) before
            // now. The refresh must then produce a different download time.
            current.readJson(Json.parseToJsonElement(WeatherServer.currentDocument(51.4779, -0.0015, System.currentTimeMillis() - 3600000L)).jsonObject)
            val before = current.lastDownloadTime
            openMenu().contentView.findViewById<Button>(R.id.refresh).performClick()
            idleUntil { current.lastDownloadTime != before }
            // The request URL must use the chosen host with the local server's port and the
            // /current path.
            assertTrue(current.url.startsWith("http://weatherhost.example:${server.address.port}/current?"))
            assertTrue(current.lastDownloadTime > before)
            assertNotNull(current.record)
        } finally {
            // Runs in finally, so the server is stopped even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun testControllerActionsOpenWhatTheyName() {
        start()
        val tests = fragment.getTestController()
        // Cleared so that each nextStartedActivity below belongs to the test action called just
        // before it.
        app.clearNextStartedActivities()
        tests.openAppStore()
        // The !! throws if openAppStore started no activity or the intent has no data.
        assertTrue(Regex("market://details\\?id=com\\.\\w+\\.ocean").matches(app.nextStartedActivity.dataString!!))

        tests.openLandscapeLink()
        val link = app.nextStartedActivity
        assertEquals(LandscapeCardDialogActivity::class.java.name, link.component!!.className)
        assertEquals("http://landscape.localhost:8080/l/634", link.getStringExtra("item"))
        assertEquals("db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923", link.getStringExtra("commentHex"))

        tests.openScrollToLandscape()
        val scroll = app.nextStartedActivity
        assertEquals("http://landscape.localhost:8080/l/2866", scroll.getStringExtra("extra_scroll_to_landscape"))
        // The extra defaults to false, so true proves the activity set it.
        assertTrue(scroll.getBooleanExtra("extra_scroll_to_middle", false))

        // Guide test mode shows the first guide (the alarm clock warning) whatever its own check says.
        val before = ShadowDialog.getShownDialogs().size
        // The dialog count is taken before enabling guide mode, so exactly one new dialog must
        // appear once the looper has run.
        tests.enableGuideMode()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        assertTrue(ShadowDialog.getShownDialogs().last().isShowing)
    }

    @Test
    fun aSurpriseFromTheMenuOrTheCardPlaysInTheVillage() {
        start()
        val landscape = fragment.win.glView.scene.landscape
        // The cast assumes the landscape shown after start() is the village.
        val arena = (landscape.content as VillageLandscape).arena
        // Waits for the horse to finish loading before its surprise is chosen.
        idleUntil { arena.horse.isLoaded }
        openMenu().contentView.findViewById<Button>(R.id.surprise).performClick()
        // The index is looked up by id in SURPRISES, so the test does not depend on the list's
        // order. A missing id would give -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(VillageLandscape.SURPRISES.indexOfFirst { it.first == "horse_run" })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(arena.horse.getCurrentScript() is GaitScript)

        // The card's surprise menu answers with the surprise's id (result 14), which plays in the shown landscape.
        fragment.getTestController().openLandscapeLink()
        // Takes the card activity that openLandscapeLink started for a result.
        val card = shadowOf(controller.get()).nextStartedActivityForResult
        // Feeds a result back with the card's original intent, so the activity's result handling
        // runs with the surprise id.
        shadowOf(controller.get()).receiveResult(card.intent, Activity.RESULT_OK, Intent().putExtra("surpriseId", "ufo_flight"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ufo_flight", landscape.playedSurprises.last())
    }

    @Test
    fun theLandscapesListOpensThePondAndBack() {
        start()
        tapItem("landscape")
        val list = ShadowAlertDialog.getLatestAlertDialog()
        // Indices 1 and 0 below, and 2 in the next test, rely on this order.
        assertEquals(listOf("Village", "Pond", "Farm"), (0 until list.listView.adapter.count).map { list.listView.adapter.getItem(it) })
        shadowOf(list).clickOnItem(1)
        // idleUntil returns silently on timeout, so the assertion after it is what fails if the
        // pond never loads.
        idleUntil { fragment.win.glView.scene.landscape.content is PondLandscape }
        assertTrue(fragment.win.glView.scene.landscape.content is PondLandscape)
        tapItem("landscape")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idleUntil { fragment.win.glView.scene.landscape.content is VillageLandscape }
        assertTrue(fragment.win.glView.scene.landscape.content is VillageLandscape)
    }

    @Test
    fun selectingATrialLandscapeShowsItsGuide() {
        start()
        tapItem("landscape")
        // Item 2 is "Farm" in the order checked by the previous test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        shadowOf(Looper.getMainLooper()).idle()
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        assertEquals("The trial of \"farm\" has started", guide.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    /** Pond picked on the free licence, then again a day later each time (its trial stamp aged a day), counts its trial down to the end. */
    @Test
    fun aTrialLandscapePickedDayAfterDayCountsItsDaysDown() {
        start()
        // Four rounds, one per expected message: started, 2 days left, 1 day left, over.
        val messages = (0..3).map {
            tapItem("landscape")
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
            shadowOf(Looper.getMainLooper()).idle()
            val lm = YoModel.landscapeManager
            // Subtracts 86,400,001 ms, one day plus 1 ms, so the next pick always sees more than a
            // full day gone. The !! fails if the selected id does not resolve to a known
            // landscape.
            LandscapeInfoCollection.getOrNull(lm.resolveLandscapeId(lm.selectedLandscapeId))!!.trialTimestamp -= 86_400_001L
            // Dismissed so that the next round's latest dialog is the new guide.
            val guide = ShadowDialog.getLatestDialog().also { it.dismiss() }
            guide.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString()
        }
        assertEquals(listOf("The trial of \"pond\" has started", "Days left in the trial of \"pond\": 2",
            "Days left in the trial of \"pond\": 1", "The trial of \"pond\" is over"), messages)
    }
}
