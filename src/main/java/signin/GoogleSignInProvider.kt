/*
 * Signs a user in with Google for commenting. signIn starts Google's account chooser for a result;
 * getSignInResultFromIntent reads the chosen account from that result and gives the token the
 * comments server takes: the account's ID token when the platform signs in with ID tokens, else an
 * OAuth access token for the account (a blocking call: run it off the main thread). logout signs
 * out of Google.
 */
package signin

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import platform.Platform

class GoogleSignInProvider(private val activity: Activity) : SignInProvider {
    private val client = GoogleSignIn.getClient(
        activity,
        GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).apply {
            if (Platform.useIdTokenSignIn()) requestIdToken(SERVER_CLIENT_ID)
        }.requestEmail().build(),
    )

    override fun signIn(fragment: Fragment, callback: ((String?) -> Unit)?) {
        @Suppress("DEPRECATION")
        fragment.startActivityForResult(client.signInIntent, SignInProvider.REQUEST_CODE_SIGN_IN)
    }

    override fun exchangeCode(authCode: String): String? = null

    override fun logout(listener: () -> Unit) {
        client.signOut().addOnCompleteListener { listener() }
    }

    override fun getSignInResultFromIntent(intent: Intent): SignInResult {
        val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
        if (!task.isSuccessful) return SignInResult(null, task.exception?.toString())
        val account = task.result
        return try {
            val token = if (Platform.useIdTokenSignIn()) account.idToken else GoogleAuthUtil.getToken(activity, account.account, SCOPE)
            SignInResult(token, if (token == null) "No token" else null)
        } catch (e: Exception) {
            SignInResult(null, e.toString())
        }
    }

    companion object {
        /** The comments server's OAuth client, the audience of the ID token. */
        private const val SERVER_CLIENT_ID = "comments-server"
        private const val SCOPE = "oauth2:email profile"
    }
}
