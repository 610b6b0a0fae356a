/*
 * The test controller's VK sign-in dialog against the local comments server: a tap on the one-tap
 * button signs in with the VK access token (SignInWithIdTokenTask on "vk_callback"), or posts the
 * auth code with the dialog's PKCE verifier, which the server checks against the code's challenge.
 * The dialog reports both outcomes only in its log, so the tests read the log.
 */
package app.main

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import app.comments.CommentsServerRule
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SignInDialogFragmentTest {
    @get:Rule
    val rule = CommentsServerRule()

    private val out = System.out
    private val log = ByteArrayOutputStream()

    @After
    fun restore() {
        System.setOut(out)
        System.clearProperty("signin.result")
    }

    private fun tapOneTap(until: String): String {
        System.setOut(PrintStream(log, true))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = SignInDialogFragment()
        dialog.show(activity.supportFragmentManager, "sign_in_dialog")
        ShadowLooper.idleMainLooper()
        val root = findCompose(dialog.requireDialog().window!!.decorView)!!.getChildAt(0) as ViewRootForTest
        firstClickable(root.semanticsOwner.unmergedRootSemanticsNode)!!.config[SemanticsActions.OnClick].action!!()
        rule.await(until) { synchronized(log) { log.toString() }.contains(until) }
        return log.toString()
    }

    @Test
    fun vkAccessTokenSignsIn() {
        System.setProperty("signin.result", "token")
        assertTrue(tapOneTap("signIn.error=").contains("signIn.error=null"))
    }

    @Test
    fun vkAuthCodeIsExchangedWithTheVerifier() {
        assertTrue(tapOneTap("** body=").contains("** body={\"success\":true}"))
    }

    private fun findCompose(v: View): ComposeView? = when (v) {
        is ComposeView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findCompose(v.getChildAt(it)) }
        else -> null
    }

    private fun firstClickable(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsActions.OnClick) != null) n else n.children.firstNotNullOfOrNull { firstClickable(it) }
}
