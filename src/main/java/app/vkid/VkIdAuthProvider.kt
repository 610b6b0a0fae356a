/*
 * Signs a user in through the VK ID one-tap bottom sheet using PKCE and passes a token back
 * through the caller's callback. signIn sets up the sheet with scopes and a challenge derived from
 * codeVerifier. That verifier is created once per instance, so the same value is sent when the
 * returned authorization code is posted to the comments server. For that exchange, a commenter
 * token is fetched from the lazily created CommentoWebClient and submitted with the code as a
 * multipart form. The token goes to the callback only after a successful HTTP response, else
 * null. Logout runs on an IO scope and notifies the listener whether VK ID reports success or
 * failure.
 */
package app.vkid

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.fragment.app.Fragment
import yo.app.R
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.logout.VKIDLogoutCallback
import com.vk.id.logout.VKIDLogoutFail
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.xml.OneTapBottomSheet
import commento.web.CommentoWebClient
import concurrent.AppScopes
import domain.DomainResolver
import http.HttpClientProvider
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import rs.core.p
import rs.core.severe
import signin.SignInProvider
import signin.SignInResult
import yo.lib.mp.model.commento.CommentsServer

class VkIdAuthProvider(private val activity: Activity) : SignInProvider {
    private val mainScope = MainScope()
    private val ioScope = CoroutineScope(Dispatchers.IO);

    /**
     * The web client is built on first access to authSdk, so constructing the provider does not
     * create it.
     */
    private val sheetLazy = lazy { createAuthSdk() }
    val authSdk: CommentoWebClient
        get() = sheetLazy.value
    /**
     * Fixed for this instance's lifetime: signIn hashes it into the challenge and exchangeAuthCode
     * sends it raw, so both must use the same value.
     */
    val codeVerifier = generateVerifier()

    private fun createAuthSdk(): CommentoWebClient {
        return CommentoWebClient();
    }

    private fun onAuthSuccess(callback: ((String?) -> Unit)?, auth: OneTapOAuth?, token: AccessToken) {
        callback?.invoke(token.idToken)
    }

    private fun onAuthFail(callback: ((String?) -> Unit)?, auth: OneTapOAuth?, fail: VKIDAuthFail) {
        callback?.invoke(null)
    }

    override fun signIn(fragment: Fragment, callback: ((String?) -> Unit)?) {
        val bottomSheet = activity.findViewById<OneTapBottomSheet>(R.id.vkid_bottom_sheet)
        val vkidParams = VKIDAuthUiParams.Builder().apply {
            setScopes(setOf("vkid.personal_info", "email"))
            // Only the SHA-256 challenge goes to VK ID; the plain verifier stays here until the
            // code is exchanged.
            setCodeChallenge(codeChallenge(codeVerifier))
        }
        bottomSheet.setAuthParams(vkidParams.build())
        // The three callbacks cover a direct token, an authorization code that still needs
        // exchanging, and a failure that reports null.
        bottomSheet.setCallbacks(
            { auth, token -> onAuthSuccess(callback, auth, token) },
            { authCode, deviceId -> exchangeAuthCode(this, callback, authCode, deviceId) },
            { auth, fail -> onAuthFail(callback, auth, fail) }
        )
        bottomSheet.show()
    }

    override fun exchangeCode(authCode: String): String? {
        return null
    }

    companion object {
        /**
         * Hashes the UTF-8 bytes of the verifier with SHA-256 and encodes the 32-byte digest as
         * unpadded, single-line, URL-safe Base64, which gives 43 characters.
         */
        fun codeChallenge(codeVerifier: String): String {
            val bytes = MessageDigest
                .getInstance("SHA-256")
                .digest(codeVerifier.toByteArray())
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }

        fun generateVerifier(): String {
            // 32 random bytes encode to 43 unpadded URL-safe characters, a length PKCE accepts for
            // a verifier.
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }

    private fun exchangeAuthCode(provider: VkIdAuthProvider, callback: ((String?) -> Unit)?, authCode: AuthCodeData, deviceId: Boolean) {
        AppScopes.global().launch {
            // If no commenter token is available (a failed request or a network error), the
            // callback gets null and the coroutine ends here.
            val token = withContext(Dispatchers.Default) {
                runCatching { authSdk.newToken()?.token() }.getOrNull()
            } ?: run {
                callback?.invoke(null)
                return@launch
            }
            val formBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("codeVerifier", codeVerifier)
                .addFormDataPart("code", authCode.code)
                .addFormDataPart("deviceId", authCode.deviceId)
                .addFormDataPart("commenterToken", token)
                .build()
            val baseUrl = CommentsServer.baseUrlForDomain(DomainResolver.resolveDomain("#russian"))
            // The path is appended with no separator, so baseUrl has to end in a slash for the URL
            // to be well formed.
            val url = "${baseUrl}oauth/skyapp/vk_callback"
            val request = Request.Builder()
                .url(url)
                .post(formBody)
                .build()
            p("url=$url")
            try {
                // The request is made synchronously inside the launched coroutine, and any
                // exception is caught below.
                val response = HttpClientProvider.client().newCall(request).execute()
                p("response ok=${response.isSuccessful}\n" +
                        "response code=${response.code}\n" +
                    "message=${response.message}")
                if (response.isSuccessful) {
                    response.body?.contentType()?.toString()
                    val body = response.body?.string()
                    p("body=$body")
                    // The callback receives the commenter token, not data from the response body;
                    // on a failed status or an exception it gets null, as on a failed sign-in.
                    callback?.invoke(token)
                } else {
                    response.close()
                    callback?.invoke(null)
                }

            } catch (e: Exception) {
                severe(e.toString())
                callback?.invoke(null)
            }
        }
    }

    override fun logout(listener: () -> Unit) {
        // Both the success and failure callbacks invoke the listener, so the caller is notified
        // whichever outcome VK ID reports.
        ioScope.launch {
            VKID.instance.logout(object : VKIDLogoutCallback {
                override fun onSuccess() {
                    listener.invoke()
                }

                override fun onFail(fail: VKIDLogoutFail) {
                    listener.invoke()
                }

            })
        }
    }

    override fun getSignInResultFromIntent(intent: Intent): SignInResult {
        TODO("Not yet implemented")
    }
}
