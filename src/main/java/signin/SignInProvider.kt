/*
 * A sign-in service client for commenting (VK ID, Google). signIn hands the token that the comments
 * server takes to the callback (null on failure); a client whose sign-in runs through an activity
 * result reads that result in getSignInResultFromIntent. logout ends the service's session.
 */
package signin

import android.content.Intent
import androidx.fragment.app.Fragment

interface SignInProvider {
    fun signIn(fragment: Fragment, callback: ((String?) -> Unit)?)

    fun exchangeCode(authCode: String): String?

    fun logout(listener: () -> Unit)

    fun getSignInResultFromIntent(intent: Intent): SignInResult

    companion object {
        /** Request code of a sign-in started through startActivityForResult. */
        const val REQUEST_CODE_SIGN_IN = 9001
    }
}
