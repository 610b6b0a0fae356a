/*
 * Tests MainFragment.share under Robolectric. start() launches the activity, waits for preload and
 * loads a current-weather document for the location's coordinates, so the shared text has a
 * temperature. Each test then follows share to the intent it starts. That is either a chooser
 * wrapping ACTION_SEND with the screenshot, weather text and link, or a direct send when a local
 * picture landscape is exported as a file. nextStarted polls for that intent for up to 10 s. Other
 * tests check that a second share made while one is running is counted but adds no intent, and
 * that cancelling the progress dialog frees the next share.
 */
package app.main

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import app.context.RsSystemContext
import f5.Counts
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import o9.LandscapeView2
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import server.weather.WeatherServer
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

@RunWith(RobolectricTestRunner::class)
class ShareControllerTest {
    /**
     * Set by start(). tearDown reads it, so every test must call start().
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): MainFragment {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment
        idleUntil { fragment.win.preloaded }
        // Fails if the location has no info after preload.
        val info = checkNotNull(fragment.win.model.location.info)
        val now = System.currentTimeMillis()
        // The document is stamped with the current time and uses the location's own coordinates.
        val doc = WeatherServer.currentDocument(info.earthPosition.latitude, info.earthPosition.longitude, now)
        fragment.win.model.location.weather.current.readJson(Json.parseToJsonElement(doc).jsonObject)
        return fragment
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    /**
     * Each poll calls nextStartedActivity, which removes the intent it returns from the queue, so
     * a later call sees only newer intents. Returns null if nothing starts within 10 s.
     */
    private fun nextStarted(): Intent? {
        var intent: Intent? = null
        idleUntil { shadowOf(controller.get()).nextStartedActivity.also { intent = it } != null }
        return intent
    }

    /** Shows a picture landscape with the given id on the stage and picks "Landscape file" in the chooser. */
    private fun shareLandscapeFile(fragment: MainFragment, id: String) {
        // A LandscapeInfo with manifest type "picture" and name "Hills" becomes the shown
        // landscape, so share offers its file choice.
        val info = LandscapeInfo(id)
        info.setManifest(LandscapeManifest().apply { type = "picture"; name = "Hills" })
        fragment.win.glView.scene.landscapeHost.landscape = LandscapeView2(info)
        fragment.share()
        // With a picture landscape shown, share opens a list dialog instead of sharing at once.
        // Item 1 must be "Landscape file".
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Landscape file", dialog.listView.adapter.getItem(1))
        shadowOf(dialog).clickOnItem(1)
    }

    /** FileProvider keeps its roots from the first app in the JVM; each test has its own app's dirs. */
    @Before
    fun clearFileProviderRoots() {
        // Reads FileProvider's private static root cache by reflection. getDeclaredField throws
        // NoSuchFieldException if the field is absent.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        // Ends the activity created in start().
        controller.pause().stop().destroy()
    }

    @Test
    fun shareEndsInTheChooserWithTheScreenshotWeatherTextAndLink() {
        val fragment = start()
        val place = checkNotNull(fragment.win.model.location.info).name
        fragment.share()
        val chooser = checkNotNull(nextStarted())
        // The chooser carries the real send intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(" Weather: $place"))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI is passed as the message, so a mismatch prints it.
        assertTrue(uri.toString(), Regex("content://yo\\.app\\.fileprovider/cache/[a-z]+_screenshot\\.jpg").matches(uri.toString()))
        // The screenshot file named in the URI must exist in the cache dir and be non-empty.
        assertTrue(File(fragment.requireContext().cacheDir, uri.lastPathSegment!!).length() > 0)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        val record = checkNotNull(fragment.win.model.location.weather.current.record)
        // The text must begin with the place name, a newline and the temperature as formatted by
        // UnitFormatter.
        assertTrue(text, text.startsWith(place + "\n" + r5.UnitFormatter.format("temperature", record.temperature, true)))
        // The text must end with a download line whose link ends in four lowercase letters or
        // digits.
        assertTrue(text, Regex("\nDownload \\w+ Weather https://links\\.example/[0-9a-z]{4}$").containsMatchIn(text))
    }

    @Test
    fun aRequestWhileSharingIsSkipped() {
        val fragment = start()
        // The count is read first, so both share calls must add to it, including the one that is
        // skipped.
        val count = Counts.instance().shareCount
        fragment.share()
        fragment.share()
        assertEquals(count + 2, Counts.instance().shareCount)
        // After the first intent, the looper runs once more and no second intent may be queued.
        checkNotNull(nextStarted())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun aShareCancelledOnItsProgressDialogLetsTheNextOneThrough() {
        val fragment = start()
        fragment.share()
        // The user cancels the dialog while the screenshot is still being made.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Calls the cancel listener directly, as a user cancel would.
        shadowOf(dialog).onCancelListener.onCancel(dialog)
        fragment.share()
        // The second share must now get all the way to the chooser.
        assertEquals(Intent.ACTION_CHOOSER, checkNotNull(nextStarted()).action)
    }

    @Test
    fun aLocalPictureLandscapeIsSharedAsAFile() {
        val fragment = start()
        // The export goes to the app context's cache (the first test's application, in a test run).
        val app = RsSystemContext.requireInstance.getAppContext()
        // Writes a small file whose content is checked again after export. Its path becomes a file
        // id for the landscape.
        val source = File(app.filesDir, "hills.yla").apply { writeText("landscape") }
        shareLandscapeFile(fragment, "file://" + source.path)
        val intent = checkNotNull(nextStarted())
        assertEquals(Intent.ACTION_SEND, intent.action)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The export is copied under landscapes in the cache root, under the same file name.
        assertEquals("content://yo.app.fileprovider/cache/landscapes/hills.yla", uri.toString())
        assertEquals("landscape", File(app.cacheDir, "landscapes/hills.yla").readText())
    }

    @Test
    fun aRemotePictureLandscapeIsSharedAsALink() {
        val fragment = start()
        // An http id, in contrast with the file id above, makes share send a link in a chooser.
        shareLandscapeFile(fragment, "http://landscape.example/l/77")
        val chooser = checkNotNull(nextStarted())
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(" Weather | Landscape | Hills"))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/landscape.yla"))
    }

    @Test
    fun shareWorksOnAWebLandscapeTheLoaderOpened() {
        val fragment = start()
        val id = "https://landscape.example/l/5"
        // The landscape is opened through the window's loader, and the test waits until the scene
        // shows that id.
        fragment.win.selectLandscape(id, true)
        idleUntil { fragment.win.glView.scene.landscape.info.id == id }
        fragment.share()
        assertEquals(Intent.ACTION_CHOOSER, checkNotNull(nextStarted()).action)
    }
}
