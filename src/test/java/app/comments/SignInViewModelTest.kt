/*
 * Sign-in from the landscape card's login button against the local comments server: the client
 * from SignInClients signs the local test account in (VK auth code, Google ID token, Google access
 * token), SignInViewModel hands the token to the card's CommentsViewModel, and the commenter ends
 * up signed in and kept in settings. Also: an empty name is asked for and set, and failures are
 * reported (sign-out is in CommentsViewModelTest).
 */
package app.comments

import android.content.Intent
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.vk.id.onetap.xml.OneTapBottomSheet
import commento.web.CommentoWebClient
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import platform.Platform
import requests.Commenter
import rs.core.json.JsonUtils
import runtime.Arguments
import signin.SignInClients
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class SignInViewModelTest {
    @get:Rule
    val rule = CommentsServerRule()

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val card = Card()
    private lateinit var comments: CommentsViewModel
    private lateinit var signIn: SignInViewModel
    private var askedName: String? = null

    private fun setUp(vk: Boolean, idToken: Boolean = true) {
        Platform.idTokenSignIn = idToken
        useVk(vk)
        activity.setContentView(FrameLayout(activity).apply { addView(OneTapBottomSheet(activity).apply { id = R.id.vkid_bottom_sheet }) })
        activity.supportFragmentManager.beginTransaction().add(card, "card").commitNow()
        comments = ViewModelProvider(card)[CommentsViewModel::class.java]
        comments.onArgumentsChanged(Arguments(bundleOf("shortId" to "village")))
        comments.onNameRequired = { askedName = it }
        signIn = ViewModelProvider(activity)[SignInViewModel::class.java]
    }

    private fun useVk(vk: Boolean) = YoModel.licenseManager.detectUserOrigin(if (vk) Locale("ru", "RU") else Locale.US)

    /** The card's login button; Google's account chooser answers with the local test account. */
    private fun tapLogin() {
        signIn.setClient(SignInClients.getFactory().create(activity))
        signIn.signIn(card)
        val chooser = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(chooser.intent, FragmentActivity.RESULT_OK, chooser.intent)
    }

    private fun storedCommenter(): Commenter? =
        YoModel.settings.getString("commenter", null)?.let { Commenter.fromJson(JsonUtils.parse(it)) }

    private fun awaitSignedIn(): Commenter {
        rule.await("signed in") { comments.signedIn.get() == true }
        return checkNotNull(storedCommenter())
    }

    @After
    fun clear() {
        listOf("signin.result", "signin.account.name").forEach { System.clearProperty(it) }
        YoModel.settings.remove("customName")
        Platform.idTokenSignIn = true
    }

    @Test
    fun vkAuthCode() {
        setUp(vk = true)
        tapLogin()
        assertEquals("Test User", awaitSignedIn().name)
        assertTrue(YoModel.settings.contains("commenterToken"))
    }

    @Test
    fun googleIdToken() {
        setUp(vk = false, idToken = true)
        tapLogin()
        assertEquals("Test User", awaitSignedIn().name)
    }

    @Test
    fun googleAccessToken() {
        setUp(vk = false, idToken = false)
        tapLogin()
        assertEquals("Test User", awaitSignedIn().name)
    }

    @Test
    fun emptyNameIsAskedForAndSet() {
        System.setProperty("signin.account.name", "")
        setUp(vk = false)
        tapLogin()
        rule.await("name asked") { askedName != null }
        assertEquals("", askedName)
        comments.updateNameAndFinishSignIn("Ann")
        rule.await("name set") { YoModel.settings.getString("customName", null) == "Ann" && comments.signingIn.get() == false }
        assertTrue(comments.signedIn.get())
        assertEquals("Ann", CommentoWebClient().self(YoModel.settings.getString("commenterToken", null)!!)!!.commenter.name)
    }

    @Test
    fun failuresAreReported() {
        var progress: Boolean? = null
        setUp(vk = true)
        signIn.onProgressChange = { progress = it }
        System.setProperty("signin.result", "fail")
        tapLogin()
        rule.await("sign-in ends") { progress == false }

        // The VK code's exchange can't reach its server: the sign-in ends without a token.
        progress = null
        System.clearProperty("signin.result")
        System.setProperty("comments.domain.russian", "localhost:1")
        tapLogin()
        rule.await("exchange fails") { progress == false }
        assertNull(storedCommenter())

        var message: String? = null
        rule.server.stop()
        comments.onMessage = { message = it.toString() }
        useVk(false)
        tapLogin()
        rule.await("failure reported") { message != null }
        assertFalse(comments.signedIn.get())
        assertNull(storedCommenter())
    }
}

/** The card's part in sign-in: it hands activity results to the sign-in view model first. */
class Card : Fragment() {
    @Deprecated("as the card")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ViewModelProvider(requireActivity())[SignInViewModel::class.java].handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }
}
