/*
 * Stand-in for Google's OAuth access-token call (play-services-auth GoogleAuthUtil.getToken): an
 * access token for the local test account (server.signin.TestAccounts) when the account is the
 * one Google Sign-In signed in; otherwise the call fails as the real one does for an unknown
 * account.
 */
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import server.signin.TestAccounts

object GoogleAuthUtil {
    @JvmStatic
    fun getToken(context: Context, account: Account, scope: String): String {
        val signedIn = GoogleSignIn.lastAccount
        if (signedIn == null || signedIn.account != account) throw GoogleAuthException("Unknown account")
        return TestAccounts.issue(GoogleSignIn.ISSUER, "access", TestAccounts.Account(signedIn.id, signedIn.displayName))
    }
}

class GoogleAuthException(message: String) : Exception(message)
