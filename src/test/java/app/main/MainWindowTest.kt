package app.main

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import app.level.VillageLandscape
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
import yo.core.options.Options
import yo.core.options.SessionOptions
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class MainWindowTest {
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainWindow {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val win = (controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment).win
        idleUntil { win.preloaded }
        return win
    }

    private fun fragment() = controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment

    /** Runs the main looper until done() holds (background work may finish meanwhile), at most 10 s. */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun startShowsTheLandscapeAfterPreload() {
        val win = start()
        assertTrue(win.preloaded)
        assertEquals("2648110", win.model.location.resolvedId)
        assertEquals(win.glView.scene.landscape.info.id, win.stageView.surfaceView.text.toString())
        assertTrue(win.glView.scene.landscape.isInitialised)
        assertFalse(win.glView.scene.landscapeHost.isPaused)
        assertEquals(0, win.glView.playController.pauseCount)
    }

    @Test
    fun stopAndStartStopAndRestartTheContent() {
        val win = start()
        controller.pause().stop()
        idleUntil { win.glView.scene.landscapeHost.isPaused }
        assertTrue(win.glView.scene.landscapeHost.isPaused)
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
        LocationInfoCollection.put(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
        lm.selectLocation("2643743", false)
        lm.apply()
        idleUntil { win.model.location.id == "2643743" }
        controller.pause().stop()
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
            fragment().openWeather()
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("°"))
            val stale = System.currentTimeMillis() - 3600000L
            current.readJson(Json.parseToJsonElement(WeatherServer.currentDocument(51.4779, -0.0015, stale)).jsonObject)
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
        LocationInfoCollection.put(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
        val win = start()
        fragment().openLocationSearch()
        val search = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(search).view as EditText).setText("London")
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val bar = win.glView.ui.mainScreen.locationBar
        idleUntil { win.model.location.id == "2643743" && bar.locationId == "2643743" }
        assertEquals("2643743", win.model.location.id)
        assertEquals("London", win.model.location.weather.location.name)
        assertEquals("2643743", bar.locationId)
        assertFalse(bar.isLoading)
    }

    @Test
    fun aStartWithTheRandomLandscapeOpensOneFromTheServer() {
        val server = LandscapeServer.start(0, listOf("634"))
        System.setProperty("yo.landscapeServer", "http://127.0.0.1:${server.address.port}/l")
        try {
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
        shadowOf(dialog).clickOnItem(VillageLandscape.ACTIVITY_IDS.indexOf("horse_run"))
        assertTrue(arena.horse.getCurrentScript() is GaitScript)
    }
}
