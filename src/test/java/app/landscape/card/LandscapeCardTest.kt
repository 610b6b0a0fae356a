/*
 * The landscape card: it opens for a landscape with its header and the comments of the local
 * comments server as reply rows (reply link, vote toggle), keeps one switch per rebind, shares
 * through a chooser, offers the surprise menu and finishes with the choice, and unlocks a premium
 * landscape with a rewarded video from the ad stand-in. Its comments page to the end, show replies
 * under "More…", and the row menu deletes, reports, blocks and shadow-bans. Opened from the main
 * window's link: Select opens the landscape there and the window resumes, a linked comment opens
 * (its thread without "More"); a rebind keeps one cover, one server panel and the login button; a
 * web landscape shares; VK signs in from the card, also for a comment sent signed out, which is then
 * posted; the developer build shows Region; a blank name is refused; Cancel on the name ends the
 * sign-in signed out.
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.comments.CommentsServerRule
import app.comments.CommentsViewModel
import app.comments2.DownloadRootCommentsTask
import app.comments2.SignInWithIdTokenTask
import app.signin.google.ReplyItem
import comments.CommentsAdapter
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
    /**
     * The rule is built with "Mod", the name reportsBlocksAndShadowBans signs in as before it
     * shadow-bans and blocks.
     */
    @get:Rule
    val rule = CommentsServerRule("Mod")

    private val url = "https://landscape.example/l/village"

    /**
     * Registers a LandscapeInfo for url whose manifest is named "Village", has the given premium
     * flag and offers one surprise item "ufo". It then starts the card activity with url as "item"
     * and "home" as "locationId". Each call builds a new activity, so a test can open the same
     * landscape twice and see what a fresh load returns.
     */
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

    /**
     * The fragment is looked up by tag on every call, so after a rebind it returns whichever
     * fragment holds that tag.
     */
    private fun card(c: ActivityController<*>) =
        (c.get() as LandscapeCardDialogActivity).supportFragmentManager.findFragmentByTag("LandscapeCardFragment") as LandscapeCardFragment

    /**
     * Child 0 is the first view the list has laid out, so this is the header only while the list
     * is near its top.
     */
    private fun header(c: ActivityController<*>): View = c.get().findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0)

    /**
     * Comment rows are told apart from the header and footer by their body view. Only attached
     * children count, so the result reflects what is laid out now, not the whole adapter.
     */
    private fun rows(c: ActivityController<*>): List<View> {
        val list = c.get().findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.body) != null }
    }

    private val client by lazy { CommentoWebClient() }

    /**
     * Signs a commenter of that name in through the rule and returns its token, which post and
     * blockedCommenters take.
     */
    private fun token(name: String) = rule.run(SignInWithIdTokenTask(name, "google_callback")).commenterToken

    /**
     * parent defaults to "root" for a top-level comment; another comment's id makes a reply.
     * Returns the new comment's id, and the !! make the test fail if posting yields nothing.
     */
    private fun post(token: String, text: String, parent: String = "root") =
        client.postComment(token, "/l/village", text, parent, null)!!.id!!

    private fun list(c: ActivityController<*>): RecyclerView = c.get().findViewById(R.id.recycler_view)

    /**
     * The second adapter of the ConcatAdapter holds the comment rows, so its itemCount counts
     * loaded comments, whether or not they are on screen.
     */
    private fun commentCount(c: ActivityController<*>) = (list(c).adapter as ConcatAdapter).adapters[1].itemCount

    /** Waits for that many comment rows, scrolls the first to the top and returns their texts. */
    private fun texts(c: ActivityController<*>, count: Int): List<String> {
        // Scrolling to position 1 on every poll keeps the first comment at the top so its rows are
        // laid out. The wait ends only at exactly count comments, so a count that never arrives
        // times out instead of passing.
        rule.await("$count rows") { (list(c).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(1, 0); commentCount(c) == count }
        ShadowLooper.idleMainLooper()
        val rows = (list(c).adapter as ConcatAdapter).adapters[1] as CommentsAdapter
        // Texts are read from the adapter's items, not from views, so comments scrolled off screen
        // are included.
        return (0 until count).map { (rows.getItem(it) as ReplyItem).item.text }
    }

    /** The footer row, scrolled into view (which shows the last comment row too). */
    private fun footer(c: ActivityController<*>): View {
        var footer: View? = null
        rule.await("footer") {
            // On each poll the list scrolls to its last position so the footer gets laid out; in
            // pagesToTheLastComment, reaching that end is what loads the next page.
            list(c).scrollToPosition(list(c).adapter!!.itemCount - 1)
            footer = (0 until list(c).childCount).map { list(c).getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.footer_button) != null }
            footer != null
        }
        return footer!!
    }

    private fun signIn(c: ActivityController<*>, name: String) {
        val vm = ViewModelProvider(card(c))[CommentsViewModel::class.java]
        // onSignInSuccess is called directly with a name, so no provider is involved. The wait
        // needs signedIn, a current user and signingIn false together, so the sign-in has fully
        // settled before the rows are checked.
        vm.onSignInSuccess(name)
        rule.await("sign-in") { vm.signedIn.get() == true && vm.currentUser.get() != null && vm.signingIn.get() == false }
    }

    /** Opens the row's action menu and picks the item with that label (with a confirmation, its "Yes"). */
    private fun menu(c: ActivityController<*>, row: Int, label: String, confirm: Boolean = false) {
        rows(c)[row].findViewById<View>(R.id.divider).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is chosen by its label text, so a label missing from the menu makes first
        // throw.
        menu.listView.performItemClick(null, (0 until menu.listView.count).first { menu.listView.getItemAtPosition(it) == label }, 0)
        ShadowLooper.idleMainLooper()
        // The confirmation is taken as the newest dialog after the main looper has idled.
        if (confirm) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun clickSpan(text: TextView, label: String) {
        val s = text.text as Spanned
        // Clicks the first clickable span whose covered text contains label. In
        // opensWithHeaderAndCommentRows, a label of two spaces picks the vote toggle.
        s.getSpans(0, s.length, ClickableSpan::class.java).first { s.subSequence(s.getSpanStart(it), s.getSpanEnd(it)).contains(label) }.onClick(text)
    }

    @Test
    fun opensWithHeaderAndCommentRows() {
        val token = rule.run(SignInWithIdTokenTask("Bob", "google_callback")).commenterToken
        // Bob's comment is posted before open, so the card's first load includes it.
        CommentoWebClient().postComment(token, "/l/village", "Nice view", "root", null)
        val c = open()
        val header = header(c)
        rule.await("comments") { c.get().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(1); rows(c).isNotEmpty() }
        assertEquals("Village", c.get().title)
        assertEquals(1, header.findViewById<ViewGroup>(R.id.switches_group).childCount)

        val row = rows(c).first()
        assertEquals("Bob", row.findViewById<TextView>(R.id.title).text.toString())
        val body = row.findViewById<TextView>(R.id.body)
        // The body joins the comment text, two spaces and the REPLY link into one text.
        assertTrue(body.text.toString().startsWith("Nice view  REPLY"))
        clickSpan(body, "REPLY")
        ShadowLooper.idleMainLooper()
        val panel = c.get().findViewById<ViewGroup>(R.id.reply_container)
        assertEquals("Reply to Bob", panel.findViewById<TextView>(R.id.reply_title).text.toString())
        clickSpan(rows(c).first().findViewById(R.id.body), "  ")
        // After one click on the vote toggle, the body holds a non-breaking space followed by the
        // count 1.
        assertTrue(rows(c).first().findViewById<TextView>(R.id.body).text.contains("\u00a01"))
        // onConfigurationChanged is called directly to rebind the card. header is the view
        // captured earlier, so the check shows the rebind added no second switch to it.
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
        // The chooser wraps the send intent in EXTRA_INTENT, and the shared text must end with the
        // landscape url.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(url))

        card(c).onOptionsItemSelected(RoboMenuItem(2))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // Picking the first item, the manifest's only surprise, finishes the activity with "ufo"
        // as surpriseId in its result.
        menu.listView.performItemClick(null, 0, 0)
        ShadowLooper.idleMainLooper()
        assertTrue(c.get().isFinishing)
        assertEquals("ufo", shadowOf(c.get()).resultIntent.getStringExtra("surpriseId"))
    }

    @Test
    fun unlocksWithRewardedVideo() {
        // The wait runs before setupAdvertising, and both run before open, so the premium card
        // opens with advertising already set up.
        waitUntil { YoModel.remoteConfig.isLoaded }
        YoModel.ad.setupAdvertising(ServiceFactory())
        val c = open(premium = true)
        ShadowLooper.idleMainLooper()
        val empty = header(c).findViewById<View>(R.id.empty_view)
        assertEquals(View.VISIBLE, empty.visibility)
        header(c).findViewById<View>(R.id.rewarded_button).performClick()
        // The wait polls the collection's rewarded-trial flag, not the views; the looper then
        // idles so the header can hide empty_view.
        rule.await("reward") { LandscapeInfoCollection.getOrNull(url)!!.isRewardedTrial }
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, header(c).findViewById<View>(R.id.empty_view).visibility)
    }

    @Test
    fun pagesToTheLastComment() {
        val bob = token("Bob")
        repeat(3) { post(bob, "c$it") }
        val few = open()
        // Three comments all fit in the first load, so the footer's More stays hidden.
        texts(few, 3)
        assertEquals("all loaded: no More", View.GONE, footer(few).findViewById<View>(R.id.footer_button).visibility)
        // The 52 new posts bring the total to 55. The first load stops at 50, and scrolling to the
        // footer fetches the remaining 5. Once all are loaded, both the footer button and its
        // message are gone.
        repeat(52) { post(bob, "d$it") }
        val c = open()
        rule.await("page 1") { commentCount(c) == 50 }
        rule.await("page 2 on reaching the end") { footer(c); commentCount(c) == 55 }
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, footer(c).findViewById<View>(R.id.footer_button).visibility)
        assertEquals(View.GONE, footer(c).findViewById<View>(R.id.footer_message).visibility)
    }

    @Test
    fun showsRepliesUnderTheirComment() {
        // The calls nest from the inside out: Bob's root comment is posted first, then Cid's reply
        // to it, then Dan's reply to Cid, giving three levels.
        post(token("Dan"), "Agreed", post(token("Cid"), "Thanks", post(token("Bob"), "Nice view")))
        val c = open()
        signIn(c, "Ann")
        // Before More is clicked, only the root comment is a row; the click expands its thread to
        // three rows.
        texts(c, 1)
        val more = rows(c)[0].findViewById<Button>(R.id.moreButton)
        assertEquals("More...", more.text.toString())
        more.performClick()
        assertEquals(listOf("Nice view", "Thanks", "Agreed"), texts(c, 3))
        // Each level indents by the same paddingStart step; for example, levels 0, 1 and 2 sit at
        // 0, s and 2s.
        val step = rows(c)[1].paddingStart - rows(c)[0].paddingStart
        assertTrue("indented", step > 0)
        assertEquals("one step a level", step, rows(c)[2].paddingStart - rows(c)[1].paddingStart)

        // A reply to the root row is placed after the whole existing thread, at the same depth as
        // Cid's reply in row 1.
        clickSpan(rows(c)[0].findViewById(R.id.body), "REPLY")
        ShadowLooper.idleMainLooper()
        c.get().findViewById<EditText>(R.id.reply_input).setText("Welcome")
        c.get().findViewById<View>(R.id.reply_send).performClick()
        assertEquals(listOf("Nice view", "Thanks", "Agreed", "Welcome"), texts(c, 4))
        assertEquals(rows(c)[1].paddingStart, rows(c)[3].paddingStart)

        // A second open loads from the server again, so matching order there shows the reply was
        // stored with its parent.
        val again = open()
        texts(again, 1)
        rows(again)[0].findViewById<View>(R.id.moreButton).performClick()
        assertEquals("after a reload", listOf("Nice view", "Thanks", "Agreed", "Welcome"), texts(again, 4))
    }

    @Test
    fun deletesTheRow() {
        post(token("Bob"), "from Bob")
        post(token("Ann"), "mine")
        val c = open()
        signIn(c, "Ann")
        // Ann's comment, posted last, is listed first.
        assertEquals(listOf("mine", "from Bob"), texts(c, 2))
        menu(c, 0, "Delete")
        assertEquals(listOf("from Bob"), texts(c, 1))
        // An anonymous download counts one comment left, so the delete reached the server, not
        // only the list.
        assertEquals(1, rule.run(DownloadRootCommentsTask("anonymous", "village", 1, 50)).commentTree!!.count)
    }

    @Test
    fun reportsBlocksAndShadowBans() {
        val bobs = post(token("Bob"), "from Bob")
        post(token("Cid"), "from Cid")
        val c = open()
        signIn(c, "Mod")
        assertEquals(listOf("from Cid", "from Bob"), texts(c, 2))

        // Row 1 is Bob's comment. Report starts a chooser around a SENDTO mail whose text carries
        // the comment's page anchor, built from its id.
        menu(c, 1, "Report")
        val chooser = shadowOf(c.get()).nextStartedActivity
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("Bad comment", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/l/village#commento-$bobs"))

        // After the shadow-ban, Bob's comment leaves the moderator's list, and an anonymous
        // download no longer sees it either.
        menu(c, 1, "Shadow-ban Bob", confirm = true)
        assertEquals(listOf("from Cid"), texts(c, 1))
        assertEquals("others no longer see Bob", 1, rule.run(DownloadRootCommentsTask("anonymous", "village", 1, 50)).commentTree!!.count)
        // Only Cid's comment is left, now at row 0. After blocking, the wait is for zero comments,
        // and Mod's blocked list names Cid alone.
        menu(c, 0, "Block Cid", confirm = true)
        rule.await("block") { commentCount(c) == 0 }
        assertEquals(listOf("Cid"), client.blockedCommenters(token("Mod"))!!.commenters.map { it.name })
    }

    /** The main window, preloaded, and the card it starts for a result through run. */
    private fun fromMainWindow(run: (MainFragment) -> Unit, check: (MainFragment, Intent, ActivityController<LandscapeCardDialogActivity>) -> Unit) {
        // The main activity is built and preloaded first. run must then start the card for a
        // result, and the card is built from that same intent, so it sees exactly what the main
        // window sent. The finally tears the main activity down even when check fails.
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
        // The card's result intent is handed to the main activity by hand, with the started intent
        // as the request it answers.
        shadowOf(main.requireActivity()).receiveResult(started, Activity.RESULT_OK, shadowOf(c.get()).resultIntent)
        val url = started.getStringExtra("item")
        // The landscape id must equal the "item" url the main window sent, and the window counts
        // as resumed once its pause count is back to zero.
        rule.await("landscape opened") { main.win.glView.scene.landscape.info.id == url }
        rule.await("window resumed") { main.win.glView.playController.pauseCount == 0 }
    }

    @Test
    fun aLinkedCommentOpens() {
        val token = rule.run(SignInWithIdTokenTask("Bob", "google_callback")).commenterToken
        val hex = CommentoWebClient().postComment(token, "/l/village", "Linked", "root", null)!!.id
        CommentoWebClient().postComment(token, "/l/village", "Re", hex!!, null)
        // The url carries the root comment's id as a "#commento-" anchor. Since Bob's reply sits
        // under it, a thread with a child is opened.
        fromMainWindow({ it.landscapeCardController.openUrl("http://landscape.${ServerDomains.domain()}/l/village#commento-$hex") }) { _, _, c ->
            rule.await("linked comment") { c.get().findViewById<RecyclerView>(R.id.recycler_view).scrollToPosition(1); rows(c).isNotEmpty() }
            assertTrue(rows(c).first().findViewById<TextView>(R.id.body).text.startsWith("Linked"))
            assertEquals("a linked thread offers no More", View.GONE, footer(c).findViewById<View>(R.id.footer_button).visibility)
        }
    }

    @Test
    fun aRebindKeepsOneCoverOneServerPanelAndTheLoginButton() {
        val c = open()
        ShadowLooper.idleMainLooper()
        // Two rebinds in a row, so the counts of 1 below show that each rebind replaces its views
        // instead of appending.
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
        // Only an item url is given, with no locationId, and unlike open, no manifest is
        // registered for this url first.
        val c = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, Intent().putExtra("item", "https://landscape.example/l/634")).setup()
        ShadowLooper.idleMainLooper()
        card(c).onOptionsItemSelected(RoboMenuItem(16))
        ShadowLooper.idleMainLooper()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(c.get()).nextStartedActivityForResult.intent.action)
    }

    private fun signInWithVk(
        name: String?,
        start: (ActivityController<LandscapeCardDialogActivity>) -> Unit = { header(it).findViewById<View>(R.id.loginButton).performClick() },
        check: (ActivityController<LandscapeCardDialogActivity>) -> Unit
    ) {
        // The origin is detected from a ru-RU locale before the card opens. The finally sets it
        // back to US, so later tests start from the US origin.
        YoModel.licenseManager.detectUserOrigin(Locale("ru", "RU"))
        // null leaves the account name unset, while "" sets an empty one, which makes the card ask
        // for a name.
        if (name != null) System.setProperty("signin.account.name", name)
        try {
            val c = open()
            ShadowLooper.idleMainLooper()
            start(c)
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
        // The name field is found by walking the dialog's view tree with findEditText.
        val input = findEditText(dialog.window!!.decorView)!!
        input.setText("  ")
        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // A name of only spaces keeps OK disabled. Clicking it anyway leaves the login button
        // visible, so the commenter stays signed out.
        assertFalse(ok.isEnabled)
        ok.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, header(c).findViewById<View>(R.id.loginButton).visibility)
    }

    /** In the developer build, whose repository refuses a second comments request while one is pending. */
    @Test
    fun aCommentSentSignedOutSignsInAndIsPosted() {
        // The flag is reset in finally, so later tests run without it even when this one fails.
        MpLogger.rd = true
        try {
            // The comment is typed and sent while signed out; that send is what starts the sign-in
            // here.
            signInWithVk(null, { c ->
                c.get().findViewById<EditText>(R.id.comment_input).setText("Hello")
                c.get().findViewById<View>(R.id.comment_send).performClick()
            }) { c ->
                rule.await("signed in") { header(c).findViewById<View>(R.id.logoutButton).visibility == View.VISIBLE }
                // The server is polled with an anonymous download until the one comment exists;
                // only then are the card's rows checked.
                rule.await("posted") { rule.run(DownloadRootCommentsTask("anonymous", "village", 1, 50)).commentTree!!.count == 1 }
                assertEquals(listOf("Hello"), texts(c, 1))
            }
        } finally {
            MpLogger.rd = false
        }
    }

    @Test
    fun cancelOnTheNameEndsTheSignInSignedOut() = signInWithVk("") { c ->
        rule.await("name asked") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The sign-in counts as ended once the progress overlay is hidden; the header must then
        // show login and hide logout.
        rule.await("overlay gone") { c.get().findViewById<View>(R.id.progress_view).visibility != View.VISIBLE }
        assertEquals(View.VISIBLE, header(c).findViewById<View>(R.id.loginButton).visibility)
        assertEquals(View.GONE, header(c).findViewById<View>(R.id.logoutButton).visibility)
    }

    /**
     * Depth-first search: returns the view itself if it is an EditText, otherwise the first
     * EditText found among its children in order, or null if there is none.
     */
    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEditText(g.getChildAt(it)) } }

    @Test
    fun theDeveloperBuildShowsRegion() {
        MpLogger.rd = true
        try {
            val c = open()
            ShadowLooper.idleMainLooper()
            // With the developer flag set, the header's region button is visible.
            assertEquals(View.VISIBLE, header(c).findViewById<View>(R.id.regionButton).visibility)
        } finally {
            MpLogger.rd = false
        }
    }
}
