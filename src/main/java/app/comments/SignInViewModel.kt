/*
 * Runs a sign-in for the comments of the fragment that asks for it, with the client the caller
 * set; the token goes to that fragment's CommentsViewModel (onSignInSuccess), no token ends the
 * attempt. onProgressChange is told when an attempt starts and ends. (Interim form until the
 * sign-in services of issue 18 are in: no client signs in through an activity result yet.)
 */
package app.comments

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import rs.core.severe
import signin.SignInClients

class SignInViewModel : ViewModel() {
    var onProgressChange: ((Boolean) -> Unit)? = null
    private var client: SignInClients.Client? = null

    fun setClient(client: SignInClients.Client) {
        this.client = client
    }

    fun signIn(fragment: Fragment) {
        val client = checkNotNull(client) { "setClient first" }
        val comments = ViewModelProvider(fragment)[CommentsViewModel::class.java]
        onProgressChange?.invoke(true)
        client.signIn(fragment) { token ->
            onProgressChange?.invoke(false)
            if (token == null) severe("SignInViewModel: sign-in failed: no token") else comments.onSignInSuccess(token)
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun release() {
        client = null
    }
}
