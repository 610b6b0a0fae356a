/*
 * Runs a sign-in for the comments of the fragment that asks for it, with the client the caller
 * set (SignInClients). The client's token goes, on the main thread, to that fragment's
 * CommentsViewModel (onSignInSuccess), which signs the commenter in; no token ends the attempt and
 * is logged. onProgressChange is told when an attempt starts and ends. A client that signs in
 * through an activity result gets it from handleActivityResult. release (debug builds, when the
 * card's view goes) logs out of the sign-in service and drops the client.
 */
package app.comments

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.core.p
import rs.core.severe
import signin.SignInProvider

class SignInViewModel : ViewModel() {
    var onProgressChange: ((Boolean) -> Unit)? = null

    private var client: SignInProvider? = null
    private var pending: ((String?) -> Unit)? = null

    fun setClient(client: SignInProvider) {
        this.client = client
    }

    fun signIn(fragment: Fragment) {
        val client = checkNotNull(client) { "setClient first" }
        val comments = ViewModelProvider(fragment)[CommentsViewModel::class.java]
        var callback: ((String?) -> Unit)? = null
        callback = { token: String? ->
            viewModelScope.launch {
                if (pending === callback) finish(comments, token)
            }
        }
        pending = callback
        onProgressChange?.invoke(true)
        client.signIn(fragment, callback)
    }

    private fun finish(comments: CommentsViewModel, token: String?) {
        pending = null
        onProgressChange?.invoke(false)
        if (token == null) {
            severe("SignInViewModel: sign-in failed: no token")
            return
        }
        p("SignInViewModel", "signed in to the service")
        comments.onSignInSuccess(token)
    }

    /** True when the result belongs to the sign-in. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SignInProvider.REQUEST_CODE_SIGN_IN) return false
        val callback = pending ?: return true
        val client = client
        if (client == null || data == null) {
            callback(null)
            return true
        }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { client.getSignInResultFromIntent(data) }
            if (result.token == null) severe("SignInViewModel: result code $resultCode, ${result.error}")
            callback(result.token)
        }
        return true
    }

    fun release() {
        pending = null
        client?.logout { p("SignInViewModel", "logged out of the sign-in service") }
        client = null
    }
}
