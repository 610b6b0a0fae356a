/*
 * The landscape card: it opens for a landscape with its header and the comments of the local
 * comments server as reply rows (reply link, vote toggle), keeps one switch per rebind, shares
 * through a chooser, offers the surprise menu and finishes with the choice, and unlocks a premium
 * landscape with a rewarded video from the ad stand-in. Opened from the main window's link: Select
 * opens the landscape there and the window resumes, a linked comment opens; a rebind keeps one
 * cover, one server panel and the login button; a web landscape shares; VK signs in from the card;
 * the developer build shows Region; a blank name is refused.
 */
package app.landscape.card

import M5.ServiceFactory
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentsServerRule
import app.comments2.SignInWithIdTokenTask
import commento.web.CommentoWebClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import rs.core.MpLogger
import server.ServerDomains
import java.util.Locale
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class LandscapeCardTest {
    @get:Rule
    val rule = CommentsServerRule()

    private val url = "https://landscape.example/l/village"

    private fun open(premium: Boolean = false): ActivityController<LandscapeCardDialogActivity> {
        LandscapeInfoCollection.put(LandscapeInfo(url).apply {
            setManifest(LandscapeManifest().apply {
                name = "Village"
                isPremium = premium
                surpriseMenuUi = LandscapeManifest.SurpriseMenu(listOf(LandscapeManifest.SurpriseItem("ufo", "UFO", null)))
            })
        })
        val intent = Intent().putExtra("item", url).putExtra("locationId", "home")
        return Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup()
    }

    private fun card(c: ActivityController<*>) =
        (c.get() as LandscapeCardDialogActivity).supportFragmentManager.findFragmentByTag("LandscapeCardFragment") as LandscapeCardFragment

    private fun header(c: ActivityController<*>): View = c.get().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)

    private fun rows(c: ActivityController<*>): List<View> {
        val list = c.get().findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.body) != null }
    }

    private fun clickSpan(text: TextView, label: String) {
        val s = text.text as Spanned
        s.getSpans(0, s.length, ClickableSpan::class.java).first { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).contains(label) }.onClick(text)
    }

    @Test
    fun opensWithHeaderAndCommentRows() {
        val token = rule.run(SignInWithIdTokenTask("Bob", "google_callback")).commenterToken
        CommentoWebClient().postComment(token, "/l/village", "Nice view", "root", null)
        val c = open()
        val header = header(c)
        rule.await("comments") { c.get().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(1); rows(c).isNotEmpty() }
        assertEquals("Village", c.get().title)
        assertEquals(1, header.findViewById<ViewGroup>(R.id.switches_group).childCount)

        val row = rows(c).first()
        assertEquals("Bob", row.findViewById<TextView>(R.id.title).text.toString())
        val body = row.findViewById<TextView>(R.id.body)
        assertTrue(body.text.toString().startsWith("Nice view  REPLY"))
        clickSpan(body, "REPLY")
        ShadowLooper.idleMainLooper()
        val panel = c.get().findViewById<ViewGroup>(R.id.reply_container)
        assertEquals("Reply to Bob", panel.findViewById<TextView>(R.id.reply_title).text.toString())
        clickSpan(rows(c).first().findViewById(R.id.body), "  ")
        assertTrue(rows(c).first().findViewById<TextView>(R.id.body).text.contains("\u00a01"))
        card(c).onConfigurationChanged(c.get().resources.configuration)
        ShadowLooper.idleMainLooper()
        assertEquals("switches are not duplicated", 1, header.findViewById<ViewGroup>(R.id.switches_group).childCount)
    }

    @Test
    fun sharesAndOffersTheSurpriseMenu() {
        val c = open()
        ShadowLooper.idleMainLooper()
        card(c).onOptionsItemSelected(RoboMenuItem(16))
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        @Suppress("DEPRECATION")
        val send = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))

        card(c).onOptionsItemSelected(RoboMenuItem(2))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(c.get().isFinishing)
        assertEquals("ufo", shadowOf(c.get()).resultIntent.getStringExtra("surpriseId"))
    }

    @Test
    fun unlocksWithRewardedVideo() {
        waitUntil { YoModel.remoteConfig.isLoaded }
        YoModel.ad.setupAdvertising(ServiceFactory())
        val c = open(premium = true)
        ShadowLooper.idleMainLooper()
        val empty = header(c).findViewById<View>(R.id.empty_view)
        assertEquals(View.VISIBLE, empty.visibility)
        header(c).findViewById<View>(R.id.rewarded_button).performClick()
        rule.await("reward") { LandscapeInfoCollection.getOrNull(url)!!.isRewardedTrial }
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, header(c).findViewById<View>(R.id.empty_view).visibility)
    }

    /** The main window, preloaded, and the card it starts for a result through run. */
    private fun fromMainWindow(run: (MainFragment) -> Unit, check: (MainFragment, Intent, ActivityController<LandscapeCardDialogActivity>) -> Unit) {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fragment = main.get().supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment
        rule.await("preload") { fragment.win.preloaded }
        run(fragment)
        val started = shadowOf(main.get()).nextStartedActivityForResult.intent
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, started).setup()
        try {
            check(fragment, started, card)
        } finally {
            main.pause().stop().destroy()
        }
    }

    @Test
    fun selectOnALinkedCardOpensTheLandscapeInTheResumedWindow() = fromMainWindow({ it.getTestController().openScrollToLandscape() }) { main, started, c ->
        ShadowLooper.idleMainLooper()
        header(c).findViewById<View>(R.id.main_button).performClick()
        shadowOf(main.requireActivity()).receiveResult(started, Activity.RESULT_OK, shadowOf(c.get()).resultIntent)
        val url = started.getStringExtra("item")
        rule.await("landscape opened") { main.win.glView.scene.landscape.info.id == url }
        rule.await("window resumed") { main.win.glView.playController.pauseCount == 0 }
    }

    @Test
    fun aLinkedCommentOpens() {
        val token = rule.run(SignInWithIdTokenTask("Bob", "google_callback")).commenterToken
        val hex = CommentoWebClient().postComment(token, "/l/village", "Linked", "root", null)!!.id
        fromMainWindow({ it.landscapeCardController.openUrl("http://landscape.${ServerDomains.domain()}/l/village#commento-$hex") }) { _, _, c ->
            rule.await("linked comment") { c.get().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(1); rows(c).isNotEmpty() }
            assertTrue(rows(c).first().findViewById<TextView>(R.id.body).text.startsWith("Linked"))
        }
    }

    @Test
    fun aRebindKeepsOneCoverOneServerPanelAndTheLoginButton() {
        val c = open()
        ShadowLooper.idleMainLooper()
        repeat(2) {
            card(c).onConfigurationChanged(c.get().resources.configuration)
            ShadowLooper.idleMainLooper()
        }
        val header = header(c)
        assertEquals(1, header.findViewById<ViewGroup>(R.id.o_cover_container).childCount)
        assertNotNull(header.findViewById<ImageView>(R.id.cover_image).drawable)
        assertEquals(1, header.findViewById<ViewGroup>(R.id.server_info_container).childCount)
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.loginButton).visibility)
    }

    @Test
    fun sharesAWebLandscapeOpenedFromItsLink() {
        val c = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, Intent().putExtra("item", "https://landscape.example/l/634")).setup()
        ShadowLooper.idleMainLooper()
        card(c).onOptionsItemSelected(RoboMenuItem(16))
        ShadowLooper.idleMainLooper()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).nextStartedActivityForResult.intent.action)
    }

    private fun signInWithVk(name: String?, check: (ActivityController<LandscapeCardDialogActivity>) -> Unit) {
        YoModel.licenseManager.detectUserOrigin(Locale("ru", "RU"))
        if (name != null) System.setProperty("signin.account.name", name)
        try {
            val c = open()
            ShadowLooper.idleMainLooper()
            header(c).findViewById<View>(R.id.loginButton).performClick()
            check(c)
        } finally {
            System.clearProperty("signin.account.name")
            YoModel.licenseManager.detectUserOrigin(Locale.US)
        }
    }

    @Test
    fun vkSignsInFromTheCard() = signInWithVk(null) { c ->
        rule.await("signed in") { header(c).findViewById<View>(R.id.logoutButton).visibility == View.VISIBLE }
    }

    @Test
    fun aBlankNameIsRefused() = signInWithVk("") { c ->
        rule.await("name asked") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = findEditText(dialog.window!!.decorView)!!
        input.setText("  ")
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(ok.isEnabled)
        ok.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, header(c).findViewById<View>(R.id.loginButton).visibility)
    }

    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEditText(g.getChildAt(it)) } }

    @Test
    fun theDeveloperBuildShowsRegion() {
        MpLogger.rd = true
        try {
            val c = open()
            ShadowLooper.idleMainLooper()
            assertEquals(View.VISIBLE, header(c).findViewById<View>(R.id.regionButton).visibility)
        } finally {
            MpLogger.rd = false
        }
    }
}
