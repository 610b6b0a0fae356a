/*
 * Stand-in for Google Sign-In (play-services-auth: GoogleSignIn, GoogleSignInOptions,
 * GoogleSignInClient, GoogleSignInAccount), which no public registry serves. The sign-in intent
 * stands for Google's account chooser already answered for the local test account
 * (server.signin.TestAccounts): its extras are the result data that the chooser activity hands
 * back, which getSignedInAccountFromIntent reads, as the real one reads the chooser's. With the
 * setting signin.result=fail (or cancel) the chooser answers with an error status instead. The
 * last signed-in account is kept until signOut.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import server.signin.TestAccounts

object GoogleSignIn {
    const val ISSUER = "google"
    private const val SIGN_IN_CANCELLED = 12501

    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val status = data?.getIntExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR) ?: CommonStatusCodes.INTERNAL_ERROR
        if (status != CommonStatusCodes.SUCCESS) return Tasks.forException(ApiException(Status(status)))
        val account = GoogleSignInAccount(
            data!!.getStringExtra(EXTRA_ID)!!, data.getStringExtra(EXTRA_NAME) ?: "", data.getStringExtra(EXTRA_ID_TOKEN),
        )
        lastAccount = account
        return Tasks.forResult(account)
    }

    internal fun chooserAnswer(options: GoogleSignInOptions): Intent {
        val intent = Intent(ACTION_SIGN_IN)
        when (TestAccounts.result()) {
            "fail" -> return intent.putExtra(EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR)
            "cancel" -> return intent.putExtra(EXTRA_STATUS, SIGN_IN_CANCELLED)
        }
        val account = TestAccounts.current()
        intent.putExtra(EXTRA_STATUS, CommonStatusCodes.SUCCESS).putExtra(EXTRA_ID, account.id).putExtra(EXTRA_NAME, account.name)
        if (options.serverClientId != null) intent.putExtra(EXTRA_ID_TOKEN, TestAccounts.issue(ISSUER, "id", account))
        return intent
    }

    private const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val EXTRA_STATUS = "status"
    private const val EXTRA_ID = "id"
    private const val EXTRA_NAME = "name"
    private const val EXTRA_ID_TOKEN = "idToken"
}

class GoogleSignInOptions private constructor(val serverClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.email

        fun requestIdToken(serverClientId: String): Builder = apply { this.serverClientId = serverClientId }

        fun requestEmail(): Builder = apply { email = true }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = GoogleSignIn.chooserAnswer(options)

    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

/** id: the Google account id; the account's e-mail address is made from it. */
class GoogleSignInAccount internal constructor(val id: String, val displayName: String, val idToken: String?) {
    val email: String get() = "user$id@gmail.example"

    val account: Account get() = Account(email, "com.google")
}
