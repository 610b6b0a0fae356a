/*
 * Makes the sign-in client for commenting. Until the sign-in services (issue 18) are in, there is
 * no client that can sign in: its attempt ends without a token.
 */
package signin

import android.app.Activity
import androidx.fragment.app.Fragment

object SignInClients {
    fun interface Client {
        fun signIn(fragment: Fragment, callback: (String?) -> Unit)
    }

    fun interface Factory {
        fun create(activity: Activity): Client
    }

    private val factory = Factory { Client { _, callback -> callback(null) } }

    fun getFactory(): Factory = factory
}
