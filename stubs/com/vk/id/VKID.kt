/*
 * Stand-in for the VK ID SDK's entry point (com.vk.id.VKID). instance is the one SDK object; it
 * authorizes the local test account (server.signin.TestAccounts) for the one-tap widgets and keeps
 * the access token of the last token sign-in until logout. As in the SDK, a caller that passes its
 * own PKCE code challenge gets an auth code to exchange on its server (onAuthCode, completion
 * true); otherwise it gets an access token (onAuth). The setting signin.result overrides the
 * answer: token, code, fail (a failed API call) or cancel (the user closed the sheet). Callbacks
 * run on the main thread, as the SDK's do.
 */
package com.vk.id

import android.os.Handler
import android.os.Looper
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail
import com.vk.id.onetap.common.OneTapOAuth
import java.util.UUID
import server.signin.TestAccounts

class VKID private constructor() {
    var accessToken: AccessToken? = null
        private set

    private val deviceId = UUID.randomUUID().toString()

    suspend fun logout(callback: VKIDLogoutCallback) {
        if (accessToken == null) {
            callback.onFail(VKIDLogoutFail.NotAuthenticated("Not authenticated"))
            return
        }
        accessToken = null
        callback.onSuccess()
    }

    internal fun authorize(
        oAuth: OneTapOAuth?,
        params: VKIDAuthUiParams,
        onAuth: (OneTapOAuth?, AccessToken) -> Unit,
        onAuthCode: (AuthCodeData, Boolean) -> Unit,
        onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit,
    ) {
        val answer = TestAccounts.result() ?: if (params.codeChallenge != null) "code" else "token"
        Handler(Looper.getMainLooper()).post {
            when (answer) {
                "fail" -> onFail(oAuth, VKIDAuthFail.FailedApiCall("Auth failed"))
                "cancel" -> onFail(oAuth, VKIDAuthFail.Canceled("User canceled auth"))
                "code" -> onAuthCode(AuthCodeData(TestAccounts.issue(ISSUER, "code", challenge = params.codeChallenge), deviceId), true)
                else -> {
                    val account = TestAccounts.current()
                    val token = AccessToken(
                        TestAccounts.issue(ISSUER, "access", account), TestAccounts.issue(ISSUER, "id", account),
                        account.id.toLongOrNull() ?: 0L, params.scopes,
                    )
                    accessToken = token
                    onAuth(oAuth, token)
                }
            }
        }
    }

    companion object {
        const val ISSUER = "vkid"

        val instance: VKID by lazy { VKID() }
    }
}
