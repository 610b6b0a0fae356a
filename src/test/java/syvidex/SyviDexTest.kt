/*
 * Exercises the weather-picking dialog end to end under Robolectric, with a local UGC server whose
 * address is passed through the yo.ugcServer system property. setUp waits for the model, marks the
 * network as validated, and resets the home location and the current report. Each test then opens
 * the dialog from a new MainActivity and clicks nodes found through Compose semantics. It checks
 * the stored report and the unique "syvidex" WorkManager job. Every step opens the dialog again
 * and reads its nodes afresh.
 */
package syvidex

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import report.WeatherReports
import server.ugc.UgcServer
import yo.activity.MainActivity
import yo.core.location.LocationInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class SyviDexTest {
    /**
     * The port the server reports is written into the property in the field initializer, so it is
     * set before setUp runs; stop clears it.
     */
    private val server = UgcServer.start(0).also { System.setProperty("yo.ugcServer", "http://127.0.0.1:${it.address.port}/") }
    private val context = RuntimeEnvironment.getApplication()
    private val work get() = WorkManager.getInstance(context)

    @Before
    fun setUp() {
        waitUntil { YoModel.isLoaded }
        // The device is online: Robolectric's network lacks the validated capability a phone's has.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        // London is home, and the selection stays at "#home", as for a new user.
        YoModel.locationManager.setLocationInfo(LocationInfo("2643743", "London", 51.5, -0.12, 11f, 0))
        YoModel.locationManager.apply()
        WeatherReports.current.clear()
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("yo.ugcServer")
    }

    @Test
    fun pickedWeatherIsSavedAndSentToTheUgcService() {
        val nodes = openDialog()
        // Cells are the unlabeled clickables, and the fourth one is expected to pick the "clear"
        // type.
        click(cells(nodes)[3])
        assertEquals("clear", WeatherReports.current.typeId)
        click(openDialog().first { text(it) == "Send" })
        // The app's own WorkManager runs the report's job (the network is up).
        waitUntil { work.getWorkInfosForUniqueWork("syvidex").get().single().state == WorkInfo.State.SUCCEEDED }
        // The last report the server received must carry the picked type and the latitude set in
        // setUp, both read as JSON primitive text.
        val report = UgcServer.reports().last()
        assertEquals("clear", report["weatherTypeId"]!!.jsonPrimitive.content)
        assertEquals("51.5", report["latitude"]!!.jsonPrimitive.content)
    }

    @Test
    fun tappingTheSavedWeatherAgainClearsItAndCancelsTheWorker() {
        // The UGC service can't be reached, so the report's job waits to be retried.
        System.setProperty("yo.ugcServer", "http://127.0.0.1:9/")
        // Picks the first cell and sends it, then taps the same cell again in a dialog opened
        // afresh.
        click(cells(openDialog())[0])
        click(openDialog().first { text(it) == "Send" })
        click(cells(openDialog())[0])
        assertTrue(WeatherReports.current.isEmpty())
        // The single unique job ends CANCELLED, so clearing the report also cancelled the pending
        // send.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("syvidex").get().single().state)
    }

    /** Shows the dialog as the menu does and returns its clickable nodes, in screen order. */
    private fun openDialog(): List<SemanticsNode> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = SyviDexDialog()
        dialog.show(activity.supportFragmentManager, "syvidex")
        waitUntil { dialog.dialog?.isShowing == true }
        val root = findRoot(dialog.requireDialog().window!!.decorView)
        // At least eight clickables must appear before the nodes are read, so the cells and
        // buttons have been composed.
        waitUntil { clickables(root).size >= 8 }
        return clickables(root)
    }

    /**
     * getAllSemanticsNodes(true) reads the merged tree, and only nodes that have an OnClick action
     * are kept.
     */
    private fun clickables(root: RootForTest) =
        root.semanticsOwner.getAllSemanticsNodes(true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Cells are the clickables with no text; labeled ones, such as Send, are buttons.
     */
    private fun cells(nodes: List<SemanticsNode>) = nodes.filter { text(it) == null }

    /**
     * Joins a node's text segments into one string, or gives null when the node has none.
     */
    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun click(node: SemanticsNode) {
        // Runs the node's OnClick action directly; no touch event is dispatched.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { true }
    }

    /**
     * Searches depth first and returns the first view that is a RootForTest. A leaf that is not a
     * group fails the cast, and runCatching turns that into null so the search moves on to the
     * next child. If no child yields a root, firstNotNullOf throws.
     */
    private fun findRoot(view: View): RootForTest =
        view as? RootForTest ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { i -> runCatching { findRoot(view.getChildAt(i)) }.getOrNull() }
}
